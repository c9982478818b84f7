/*
 * Backs a chat list with MessageTable rows: each row's JSON content is parsed into MessageModel
 * parts, and MessageItemHolder lays them out as a file, voice, video, location, SOS or mixed
 * text/image bubble. Tapping a voice row plays a cached audio file, or downloads it through Volley
 * first. A Timer ticking every 500 ms then drives VoicePlayHandler to animate the play icon until
 * playback ends. File transfers are gated by canRequest, whose requesting flag stays set until
 * putProtocol registers the transfer, and then by the protocols map until removeProtocol empties
 * it. Worker threads report progress through updateProgress, which ProgressHandler writes into
 * FileStatusModel views registered with putFileStatus. The player and timer fields are guarded by
 * the adapter's monitor.
 */
package com.meltetra.project.oem.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.DownloadRequest;
import com.android.volley.request.SimpleMultiPartRequest;
import com.apkfuns.logutils.LogUtils;
import com.ralsaria.framework2.core.AMapGeocodeActivity;
import com.ralsaria.framework2.net.volley.VolleyHelper;
import com.ralsaria.framework2.utils.AppCacheUtils;
import com.meltetra.project.oem.BeemApplication;
import com.meltetra.project.oem.IChat;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.activity.BigImageActivity;
import com.meltetra.project.oem.activity.FIleDetailActivity;
import com.meltetra.project.oem.database.MessageDao;
import com.meltetra.project.oem.database.table.MessageTable;
import com.meltetra.project.oem.model.FileStatusModel;
import com.meltetra.project.oem.model.LocationModel;
import com.meltetra.project.oem.model.MessageModel;
import com.meltetra.project.oem.service.ChatSession;
import com.meltetra.project.oem.utils.AvatarCache;
import com.meltetra.project.oem.utils.ChatHelper;
import com.meltetra.project.oem.utils.DateUtils;
import com.meltetra.project.oem.utils.FileTransferTask;
import com.meltetra.project.oem.utils.FtpClient;
import com.meltetra.project.oem.utils.MessageType;
import com.meltetra.project.oem.utils.ProtocolType;
import com.meltetra.project.oem.utils.ServerUrlBuilder;
import com.meltetra.project.oem.utils.UserConfig;
import com.meltetra.project.oem.utils.UuidUtils;
import com.meltetra.project.oem.widget.MessageItemHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

import pl.droidsonroids.gif.GifDrawable;

/**
 * 聊天页面列表adpater
 */
public class ChatMessageAdapter extends BaseAdapter {

	/**
	 * The caller's list is kept as is, so addMessage and clearMessage change the caller's list
	 * too.
	 */
	private final List<MessageTable> messages;

	private final LayoutInflater inflater;
	/**
	 * At most one player is held at a time; playAudio replaces it and destoryMediaPlayer releases
	 * it and sets it to null.
	 */
	private MediaPlayer mediaPlayer;
	private Context context;
	// 语音文件(key)对播放图标(value)的映射，表示将被播放或正在播放的语音
	private Map<String, ImageView> playingViews = new HashMap<String, ImageView>();
	// 消息进度条
	private Map<Integer, FileStatusModel> fileStatuses = new HashMap<Integer, FileStatusModel>();
	/**
	 * Active transfers keyed by ProtocolType, holding a DownloadRequest, SimpleMultiPartRequest or
	 * FileTransferTask; while it is non-empty, canRequest refuses new transfers.
	 */
	private Map<ProtocolType,Object> protocols = new HashMap<ProtocolType,Object>();
	// 待处理的文件
	private List<String> pendingFileNames = new ArrayList<String>();

	/**
	 * Set by canRequest and cleared by putProtocol; it blocks a second request in the gap before
	 * the first one registers its protocol.
	 */
	private boolean requesting = false;

	// 是单聊还是群聊
	private final ChatHelper.CHAT_TYPE chatType;
	/**
	 * Stays null until setChat receives a ChatSession; sendMessage dereferences it.
	 */
	private ChatSession chatSession = null;
	private FtpClient ftpClient = null;

	/**
	 * Both fields are replaced and cleared only under the adapter's lock, by playAudio and
	 * stopTimer.
	 */
	private Timer timer = null;
	private TimerTask timerTask = null;

	/**
	 * A Handler built with the no-argument constructor binds to the Looper of the constructing
	 * thread, so the adapter must be created on a thread that has one, normally the UI thread.
	 */
	private Handler progressHandler = new ProgressHandler(this);

	/**
	 * Starts FTP setup on a background thread, so ftpClient stays null until FtpInitTask finishes;
	 * getFtpClient() may return null right after construction.
	 */
	public ChatMessageAdapter(Context context, List<MessageTable> messages, ChatHelper.CHAT_TYPE chatType) {
		this.chatType = chatType;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.messages = messages;
		// 进行ftp上传下载工具初始化
		new Thread(new FtpInitTask()).start();
	}

	/**
	 * Static class holding an explicit adapter reference; it reads the "percent" and "msg_id" keys
	 * that updateProgress writes.
	 */
	private static class ProgressHandler extends Handler {
		private final ChatMessageAdapter adapter;

		public ProgressHandler(ChatMessageAdapter adapter) {
			super();
			this.adapter = adapter;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			// 获取进度及消息ID
			Bundle data = msg.getData();
			float percent = data.getFloat("percent");
			int msgId = data.getInt("msg_id");
			// 更新界面上的百分比
			FileStatusModel fileStatus = adapter.getFileStatus(msgId);
			// The text is formatted to one decimal place, so a percent of 42.37 shows as "42.4%".
			fileStatus.getStatusText().setText(String.format("%.1f%%", percent));
		}
	}

	private class FtpInitTask implements Runnable {

		@Override
		public void run() {
			// The shared instance is assigned before initFTPSetting runs, so getFtpClient can
			// return it before its settings are applied.
			ftpClient = FtpClient.getInstance();
			// The port is parsed from a string, so a non-numeric port throws NumberFormatException
			// on the background thread and ftpClient keeps only the instance without settings.
			ftpClient.initFTPSetting(UserConfig.getFtpHost(), Integer.parseInt(UserConfig.getFtpPort()), UserConfig
					.getJid(), UserConfig.getLoginPwd());
		}

	}

	/**
	 * Marks the packet as sent and hands it to the session's underlying chat; an XMPPException is
	 * only logged. setChat must have been called first.
	 */
	public void sendMessage(Message message) {
		try {
			message.setSuccessed("success");
			// A message that already carries an ID keeps it; only messages without one get a fresh
			// UUID.
			if (TextUtils.isEmpty(message.getUID())) {
				message.setUID(UuidUtils.getUUID());
			}
			chatSession.getAdaptee().sendMessage(message);
		} catch (XMPPException e) {
			LogUtils.e(e);
		}
	}

	/**
	 * 更新UI上的进度
	 */
	public void updateProgress(float percent, int msgId) {
		// Safe to call from a transfer thread, because the bundle is delivered to
		// progressHandler's own Looper.
		android.os.Message msg = progressHandler.obtainMessage();
		Bundle data = msg.getData();
		data.putFloat("percent", percent);
		data.putInt("msg_id", msgId);
		progressHandler.sendMessage(msg);
	}

	public ChatHelper.CHAT_TYPE getChatType() {
		return chatType;
	}

	/**
	 * Only the first ChatSession is kept; later calls and objects of any other IChat type are
	 * ignored.
	 */
	public void setChat(IChat chat) {
		if (this.chatSession == null && chat instanceof ChatSession) {
			this.chatSession = ((ChatSession) chat);
		}
	}

	/**
	 * Each request is tagged with this adapter, so cancelRequest can cancel every request this
	 * adapter queued in a single call.
	 */
	public void addRequest(Request<?> request) {
		request.setTag(this);
		VolleyHelper.getRequestQueue().add(request);
	}

	/**
	 * 是否可以发起文件请求，ftp也属于请求状态
	 */
	public synchronized boolean canRequest() {
		// The check and the set happen under one lock. With no protocols and requesting false, the
		// first call returns true and sets requesting; a second call before putProtocol returns
		// false and shows a toast.
		if (protocols.isEmpty() && requesting == false) {
			requesting = true;
			return true;
		} else {
			Toast.makeText(context, R.string.file_unfinished, Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	public void cancelRequest() {
		VolleyHelper.getRequestQueue().cancelAll(this);
	}

	/**
	 * Appends a single message to the bottom of the list.
	 */
	public void addMessage(MessageTable message) {
		messages.add(message);
		notifyDataSetChanged();
	}

	/**
	 * Inserts the batch at index 0 in its given order, so the batch appears above the messages
	 * already shown.
	 */
	public void addMessage(List<MessageTable> beans) {
		messages.addAll(0, beans);
		notifyDataSetChanged();
	}

	public void clearMessage() {
		messages.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Inflated rows keep their MessageItemHolder in the view tag, so recycled rows reuse it.
		MessageItemHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_chat_msg, parent, false);
			holder = new MessageItemHolder(this, convertView);
			convertView.setTag(holder);
		} else {
			holder = (MessageItemHolder) convertView.getTag();
		}

		final MessageTable message = getItem(position);
		// 是否显示消息发送时间
		if (position == 0 || message.getCreateTime() - getItem(position - 1).getCreateTime() > 5 * 60 * 1000) {
			holder.setTime(DateUtils.dateStrategy(message.getCreateTime()), true);
		} else {
			holder.setTime(null, false);
		}

		// 是否显示用户名
		if (chatType == ChatHelper.CHAT_TYPE.GROUP_CHAT) {
			// Only group chats set a username on the holder.
			holder.setUsername(message.getSender());
		}
		// 设置头像
		holder.setImage(AvatarCache.getInstance().getAvatar(message.getSenderJid()), message.getSenderJid());
		// 填充正文
		List<MessageModel> messageModels = JSON.parseArray(message.getContent(), MessageModel.class);
		if (messageModels.size() == 1) {
			// 单条消息，可能是文件(文件、视频、语音)、SOS/(位置/普通)文字/图片
			MessageModel firstMessage = messageModels.get(0);
			if (firstMessage.getMsgType() == MessageType.file.getType()) {
				holder.fileLayoutInit(message, firstMessage);
			} else if (firstMessage.getMsgType() == MessageType.voice.getType()) {
				// The model takes its read state from the row so the holder can draw the unread
				// mark.
				firstMessage.setIsreaded(message.getIsreaded());
				holder.nonFileLayoutInit(message, firstMessage);
				// 点击播放音频
				String fileName = firstMessage.getContent();
				// If this file's icon is already registered for playback, this row's icon replaces
				// it, so the animation follows the recycled view now showing the message.
				if (playingViews.containsKey(fileName)) {
					playingViews.put(fileName, holder.getVoiceMsgPart());
				}
				holder.getVoiceMsgPart().setOnClickListener(
						new VoiceClickListener(fileName, holder.getRightVoiceDuration(), message));
			} else if (firstMessage.getMsgType() == MessageType.video.getType()) {
				holder.nonFileLayoutInit(message, firstMessage);
				// 点击播放视频
				holder.getVoiceMsgPart().setOnClickListener(new VideoClickListener(firstMessage.getContent()));
			} else if (firstMessage.getMsgType() == MessageType.location.getType()) {
				// 设置位置条
				holder.nonFileLayoutInit(message, firstMessage);
				// 点击位置 跳转到地理信息界面
				holder.getLocationPart().setOnClickListener(new LocationClickListener(firstMessage.getContent()));
			} else if (firstMessage.getMsgType() == MessageType.sos.getType()) {
				holder.fillSOS(firstMessage, message);
			} else {
				// 纯文本/表情/图片混排
				StringBuilder html = new StringBuilder();
				// The HTML prefix is opened here; setSingleImageText appends the body and
				// fillImageText renders it.
				html.append("<html><body>");
				holder.setSingleImageText(firstMessage, html);
				holder.fillImageText(html, firstMessage, message);
			}
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append("<html><body>");
			for (MessageModel model : messageModels) {
				holder.setSingleImageText(model, sb);
			}
			// The first model is passed as the representative for the whole row.
			holder.fillImageText(sb, messageModels.get(0), message);
		}
		return convertView;
	}

	@Override
	public MessageTable getItem(int position) {
		return messages.get(position);
	}

	/**
	 * Maps frame codes 0, 1 and 2 to the three animation icons; any other code shows the idle icon
	 * and re-enables the button. Sent and received messages use different icon sets.
	 */
	private static class VoicePlayHandler extends Handler {
		private final ChatMessageAdapter adapter;
		private final String fileName;
		private final boolean outgoing; // 是否自己发出

		public VoicePlayHandler(ChatMessageAdapter adapter, String fileName, String sender) {
			this.adapter = adapter;
			this.fileName = fileName;
			// The message is treated as outgoing when its sender equals the logged-in user name.
			this.outgoing = sender.equals(UserConfig.getUserName());
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			int resId;
			switch (msg.what) {
			case 0:
				resId = outgoing ? R.drawable.send_voice_play : R.drawable.receive_voice_play;
				break;
			case 1:
				resId = outgoing ? R.drawable.send_voice_play1 : R.drawable.receive_voice_play1;
				break;
			case 2:
				resId = outgoing ? R.drawable.send_voice_play2 : R.drawable.receive_voice_play2;
				break;
			default:
				resId = outgoing ? R.drawable.send_voice_default : R.drawable.receive_voice_default;
				// 设置为可点击
				adapter.playingViews.get(fileName).setEnabled(true);
			}
			adapter.playingViews.get(fileName).setImageResource(resId);
			// Only code 3, sent when playback has stopped, clears the registry, after the icon has
			// already been reset.
			if (msg.what == 3) {
				adapter.playingViews.clear();
			}
		}
	}

	/**
	 * On success the String response is used as the local path of the downloaded file.
	 */
	private class AudioDownloadListener implements Response.ErrorListener, Response.Listener<String> {
		private final String fileName;
		private final TextView statusView;
		private final MessageTable message;

		public AudioDownloadListener(String fileName, TextView statusView, MessageTable message) {
			this.fileName = fileName;
			this.statusView = statusView;
			this.message = message;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// 设置为可点击
			playingViews.get(fileName).setEnabled(true);
			playingViews.clear();
		}

		@Override
		public void onResponse(String response) {
			playAudio(new File(response), statusView, message);
		}
	}

	private class VoiceClickListener implements View.OnClickListener {

		private final String fileName;
		private final TextView statusView;
		private final MessageTable message;

		public VoiceClickListener(String fileName, TextView statusView, MessageTable message) {
			this.fileName = fileName;
			this.statusView = statusView;
			this.message = message;
		}

		@Override
		public void onClick(View v) {
			// Rejects empty names and names that resolve outside the audio folder, such as names
			// containing "..".
			if (TextUtils.isEmpty(fileName)
					|| !isInsideFolder(AppCacheUtils.getPathByFolderType(AppCacheUtils.FolderType.audios), fileName)) {
				Toast.makeText(context, R.string.audio_play_error, Toast.LENGTH_SHORT).show();
			} else if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				Toast.makeText(context, R.string.voice_unfinished, Toast.LENGTH_SHORT).show();
			} else {
				// 将播放图标设置为不可点击效果
				ImageView imageView = (ImageView) v;
				// The icon must be registered before playback starts, because VoicePlayHandler and
				// playAudio look it up by file name.
				playingViews.put(fileName, imageView);
				imageView.setEnabled(false);
				File localFile = new File(AppCacheUtils.getPathByFolderType(AppCacheUtils.FolderType.audios), fileName);
				// The cached copy is used if present. Otherwise the file is downloaded to that
				// same path and AudioDownloadListener plays it when the download completes.
				if (localFile.exists()) {
					playAudio(localFile, statusView, message);
				} else {
					String url = ServerUrlBuilder.getServerAudioURL(fileName);
					AudioDownloadListener listener = new AudioDownloadListener(fileName, statusView, message);
					addRequest(new DownloadRequest(url, localFile.getPath(), listener, listener));
				}
			}
		}
	}

	private class VideoClickListener implements View.OnClickListener {

		private String fileName;

		public VideoClickListener(String fileName) {
			this.fileName = fileName;
		}

		@Override
		public void onClick(View v) {
			// Videos are played only from the local cache; nothing is downloaded here. The file is
			// handed to any app that views "video/mp4".
			String path = AppCacheUtils.getPathByFolderType(AppCacheUtils.FolderType.videos);
			File videoFile = new File(path, fileName);
			if (isInsideFolder(path, fileName) && videoFile.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(videoFile), "video/mp4");
				context.startActivity(intent);
			} else {
				Toast.makeText(context, R.string.video_play_error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class LocationClickListener implements View.OnClickListener {

		private String locationJson;

		public LocationClickListener(String locationJson) {
			this.locationJson = locationJson;
		}

		@Override
		public void onClick(View v) {
			// The message content holds a JSON LocationModel whose latitude and longitude are
			// passed to the map screen.
			LocationModel location = JSON.parseObject(locationJson, LocationModel.class);
			AMapGeocodeActivity.startAMapGeocodeActivity(context, 3, location.getLatitude(),
					location.getLongitude());
		}

	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The base gets a trailing separator before
	 * the prefix test, so a folder "/c/audios" does not match a target "/c/audios2/x". Any
	 * IOException counts as outside.
	 */
	private static boolean isInsideFolder(String folder, String fileName) {
		if (fileName == null) {
			return false;
		}
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(folder, fileName).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Marks an unread incoming message as read (stored as "2"), both in memory and in the
	 * database. It then replaces any current player and starts the icon animation timer.
	 */
	private void playAudio(File audioFile, TextView statusView, MessageTable message) {

		// 修改消息为已读状态
		String sender = message.getSender();
		if (!sender.equals(UserConfig.getUserName()) && !message.getIsreaded().equals("2")) {
			message.setIsreaded("2");
			MessageDao messageDao = new MessageDao(BeemApplication.getContext().getHelper());
			messageDao.updateEntity(message);
			statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		// The previous player and timer are released before a new player is created.
		destoryMediaPlayer();
		mediaPlayer = MediaPlayer.create(context, Uri.fromFile(audioFile));
		// MediaPlayer.create returns null when the file cannot be opened. The icon is looked up by
		// the file's name, which matches the key VoiceClickListener registered.
		if (mediaPlayer == null) {
			Toast.makeText(context, R.string.audio_play_error, Toast.LENGTH_SHORT).show();
			playingViews.get(audioFile.getName()).setEnabled(true);
			playingViews.clear();
		} else {
			mediaPlayer.start();
			stopTimer();
			// The first tick runs immediately and later ticks every 500 ms.
			timer = new Timer();
			timerTask = new VoiceProgressTimerTask(new VoicePlayHandler(this, audioFile.getName(), sender));
			timer.schedule(timerTask, 0, 500);
		}
	}

	private class VoiceProgressTimerTask extends TimerTask {
		/**
		 * frame starts at 1, so the ticks send 2, 0, 1, 2 and so on, because (frame + 1) % 3
		 * cycles through the three frames.
		 */
		private int frame = 1, // 第frame帧
				MODS = 3; // 共MODS帧
		private final Handler handler;
		/**
		 * Prevents the timer from stopping on early ticks that run before the player reports that
		 * it is playing.
		 */
		private boolean played = false;

		public VoiceProgressTimerTask(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			// Runs on the Timer thread. Before playback starts, sends 3 (reset icon) without
			// stopping; the timer is stopped only after playback has been seen. It holds the
			// adapter's lock, which destoryMediaPlayer also takes, and a task that stopTimer has
			// replaced or cleared meanwhile does nothing, so the player it reads is never released.
			synchronized (ChatMessageAdapter.this) {
				if (timerTask != this)
					return;
				if (mediaPlayer.isPlaying()) {
					played = true;
					frame = (frame + 1) % MODS;
					handler.sendEmptyMessage(frame);
				}
				else {
					// 播放结束后mediaplay设置状态
					handler.sendEmptyMessage(3);
					if (played)
						stopTimer();
				}
			}
		}
	}

	public Drawable getDrawableByResId(int id) {
		return context.getResources().getDrawable(id);
	}

	/**
	 * getIdentifier is given only the default package, so the name must include its type, for
	 * example "drawable/name".
	 */
	public Drawable getDrawableByResId(String name) {
		Resources resources = context.getResources();
		int resourceId = resources.getIdentifier(name, null, context.getPackageName());
		Drawable drawable = resources.getDrawable(resourceId);
		// 设置图片尺寸
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth() + 20, drawable.getIntrinsicHeight() + 20);
		return drawable;
	}

	public GifDrawable getGifDrawableByResId(String name) {
		Resources resources = context.getResources();
		int resourceId = resources.getIdentifier(name, null, context.getPackageName());
		return GifDrawable.createFromResource(resources, resourceId);
	}

	/**
	 * Stops the progress timer with the player, so no timer task reads a released player.
	 */
	public synchronized void destoryMediaPlayer() {
		stopTimer();
		if (mediaPlayer != null) {
			// Setting the field to null lets VoiceClickListener treat the player as idle.
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Synchronized and reentrant, so VoiceProgressTimerTask can call it while already holding the
	 * adapter's lock.
	 */
	public synchronized void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	/**
	 * Check-and-add: the first call for a name records it and returns false; later calls return
	 * true until remove drops the name.
	 */
	public boolean contains(String fileName) {
		if (pendingFileNames.contains(fileName))
			return true;
		pendingFileNames.add(fileName);
		return false;
	}

	public void remove(String fileName) {
		pendingFileNames.remove(fileName);
	}

	public void startFileActivity(String fileName, String jid, String type, String direction) {
		FIleDetailActivity.startFIleDetailActivity(context, fileName, jid, type, direction);
	}

	public void startImageActivity(String fileName) {
		BigImageActivity.startImageActivity(context, fileName, "0");
	}

	public FileStatusModel getFileStatus(Integer msgId) {
		return fileStatuses.get(msgId);
	}

	public void putFileStatus(Integer msgId, FileStatusModel fileStatus) {
		this.fileStatuses.put(msgId, fileStatus);
	}
	
	/**
	 * Registering a transfer ends the pending state that canRequest started.
	 */
	public synchronized void putProtocol(ProtocolType key, Object protocol) {
		this.protocols.put(key, protocol);
		this.requesting = false;
	}

	public synchronized void removeProtocol(ProtocolType key) {
		this.protocols.remove(key);
	}
	
	/**
	 * Overrides BaseAdapter.isEmpty, so it reports whether any transfer is active, not whether the
	 * list has rows.
	 */
	public boolean isEmpty() {
		return this.protocols.isEmpty();
	}
	
	/**
	 * Cancels only the first transfer found, in the order HTTP download, HTTP upload, FTP; the
	 * entries stay in protocols until removeProtocol is called.
	 */
	public void closeProtocol() {
		DownloadRequest httpDownload = (DownloadRequest) protocols.get(ProtocolType.http_download);
		SimpleMultiPartRequest httpUpload = (SimpleMultiPartRequest) protocols.get(ProtocolType.http_upload);
		FileTransferTask ftpTransfer = (FileTransferTask) protocols.get(ProtocolType.ftp);
		if(httpDownload != null) {
			httpDownload.cancel();
		} else if(httpUpload != null) {
			httpUpload.cancel();
		} else if(ftpTransfer != null) {
			ftpTransfer.cancel(true);
		}
	}
	/**
	 * 获取FTP工具类对象
	 * @return 文件上传下载的FTP工具类
	 */
	public FtpClient getFtpClient() {
		// Null until FtpInitTask has run.
		return ftpClient;
	}

	/**
	 * 获取上下文
	 * @return 上下文对象
	 */
	public Context getContext() {
		return context;
	}
	
}
