/*
 * Base chat screen that shows one conversation's messages from the local message database and lets
 * the user send text with inline face tags, press-and-hold voice, files, photos, locations and SOS
 * through a ChatHelper. Subclasses supply the chat type, the plugin menu pages, how an outgoing
 * packet is built, how a sent or received message is stored, and what runs once the chat is ready
 * or connected. Database work runs on the application thread pool or a plain thread, and the
 * results reach the UI thread as MessageHandler messages. The paging fields historyPage and
 * pageOffset are shared by the first load, pull-to-refresh and every stored message, so they must
 * stay in step with the adapter's rows. initView binds every view and the chat helper, so input,
 * voice and chat callbacks depend on it having run.
 */
package com.meltetra.project.oem.activity.chat;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.model.PhotoInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.apkfuns.logutils.LogUtils;
import com.ralsaria.framework2.core.BaseListActivity;
import com.ralsaria.framework2.ui.adapter.ViewPagerAdapter;
import com.ralsaria.framework2.ui.indicator.CirclePageIndicator;
import com.ralsaria.framework2.ui.indicator.PageIndicator;
import com.ralsaria.framework2.utils.AppCacheUtils;
import com.ralsaria.framework2.utils.AppInitializer;
import com.ralsaria.framework2.utils.DateFormatEnum;
import com.ralsaria.framework2.utils.DateFormatUtils;
import com.meltetra.project.oem.BeemApplication;
import com.meltetra.project.oem.BeemService;
import com.meltetra.project.oem.IChat;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.activity.AssignListActitity;
import com.meltetra.project.oem.activity.LocationShareActivity;
import com.meltetra.project.oem.activity.TransmitActivity;
import com.meltetra.project.oem.adapter.ChatMessageAdapter;
import com.meltetra.project.oem.adapter.FaceGridBinder;
import com.meltetra.project.oem.adapter.FunctionGridBinder;
import com.meltetra.project.oem.database.MessageDao;
import com.meltetra.project.oem.database.table.MessageTable;
import com.meltetra.project.oem.model.EmptyModel;
import com.meltetra.project.oem.model.FaceData;
import com.meltetra.project.oem.model.FunctionModel;
import com.meltetra.project.oem.model.LocationModel;
import com.meltetra.project.oem.model.MessageModel;
import com.meltetra.project.oem.model.SettingModel;
import com.meltetra.project.oem.model.TaskModel;
import com.meltetra.project.oem.model.UserModel;
import com.meltetra.project.oem.utils.AudioRecorderHelper;
import com.meltetra.project.oem.utils.ChatConnection;
import com.meltetra.project.oem.utils.ChatHelper;
import com.meltetra.project.oem.utils.DateUtils;
import com.meltetra.project.oem.utils.DialogUtils;
import com.meltetra.project.oem.utils.FileUtils;
import com.meltetra.project.oem.utils.MessageConverter;
import com.meltetra.project.oem.utils.MessageType;
import com.meltetra.project.oem.utils.RoamingMessageStore;
import com.meltetra.project.oem.utils.UserConfig;
import com.meltetra.project.oem.utils.UuidUtils;
import com.meltetra.project.oem.utils.filechooser.FileChooserActivity;
import com.meltetra.project.oem.utils.BitmapUtils;
import com.meltetra.project.oem.ChatMessage;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.GroupMemberList;

public abstract class BaseChatActivity extends BaseListActivity implements
		View.OnTouchListener, CompoundButton.OnCheckedChangeListener, ChatHelper.ChatListener {
	/**
	 * Static, so the static MessageHandler reads and writes them directly. The count goes back to
	 * zero and the badge is hidden when the list settles on its last row, when the badge is
	 * tapped, or when the user's own message arrives.
	 */
	private static TextView unreadView; // 显示未读信息
	private static int unreadCount = 0; // 消息未读的条数

	private ChatMessageAdapter messageAdapter;

	private CheckBox faceBox; // 表情开关
	private CheckBox plusBox; // 更多开关
	private CheckBox voiceOrSendBox; // 语音或发送开关
	private CheckBox voiceBox; // 语音开关
	private EditText inputEdit; // 输入框
	private FrameLayout functionLayout; // 表情和更多布局
	private FrameLayout voiceLayout; // 语音布局
	private Button voiceButton; // 录音按钮
	private TextView voiceHintText; // 录音按钮的文本提示
	/**
	 * Set from the long-pressed row in onContextItemSelected before copyMessages or shareMessage
	 * runs; both parse its content as a JSON array of MessageModel.
	 */
	private MessageTable selectedMessage; // 待处理消息

	/**
	 * 表情布局
	 */
	private View faceView;

	/**
	 * 更多布局
	 */
	private View pluginView;

	/**
	 * 录音布局
	 */
	private View voiceView;

	// 录音按钮按下时的状态提示
	private LinearLayout loadingHint; // 录音加载状态
	private LinearLayout recordingHint; // 正在录音状态
	private LinearLayout tooShortHint; // 时间太短状态
	private AudioRecorderHelper voiceRecorder; // 声音录制

	private View voicePopup;
	private LinearLayout cancelView; // 取消
	private ImageView volumeImage; // 音量显示
	private String audioFileName; // 录音文件
	private long recordStartTime; // 录音开始时间
	private long recordEndTime; // 录音结束时间
	private ImageView micImage; // 麦克风显示
	private ImageView cancelImage; // 删除按钮显示的状态

	protected ChatHelper chatHelper;
	protected String jid;
	protected String showName;

	// 启动不同窗口返回的requestCode标记
	private final int requestFile = 3;
	/**
	 * Final fields with literal values are compile-time constants, which is what lets
	 * onActivityResult use them as case labels; each value has to differ from the others and from
	 * requestCamera and requestGallery.
	 */
	private final int requestOther = 4;
	private final int requestVideo = 5;
	private final int requestLocation = 6;
	private final int requestAssign = 7;

	// 在聊天输入框粘贴的格式
	private final String faceTagFormat = "<i@%s>";

	/**
	 * The no-argument Handler constructor binds to the looper of the constructing thread, which
	 * for an activity is the main thread, so background tasks can post here to touch views.
	 */
	protected MessageHandler handler = new MessageHandler(this);

	/**
	 * History is read from the DAO in pages of pageSize rows, and pageOffset counts the extra rows
	 * past the last whole page; both go to getHistoryMessage. Example: after loadHistory returns
	 * 12 rows, historyPage = 12 / 5 = 2 and pageOffset = 12 % 5 = 2.
	 */
	private long historyPage = 0l;
	private long pageSize = 5l;
	private long pageOffset = 0l;

	// 记录草稿语句；控制6秒发送一次语句正在输入
	private String draftText = null;
	/**
	 * lastTypingTime limits composing notices to one per 6 seconds and lastSosTime limits SOS
	 * sends to one per 10 seconds; both start at 0, so the first of each always goes out.
	 */
	private long lastTypingTime = 0l;
	private long lastSosTime = 0l;

	private boolean cancelingVoice = false; // 是否正在显示录音过短提示
	/**
	 * A press starts recording only in state 1 and a release finishes only in state 2; state 3
	 * blocks both in between, and resetVoiceButton returns the state to 1.
	 */
	private int voiceState = 1; // 1代表开始状态，2是按下不放时状态，3代表结束状态

	/**
	 * 构造中心点的图标的Runnable对象
	 */
	private Runnable amplitudeTask = new Runnable() {
		public void run() {
			double amplitude = voiceRecorder.getAmplitude();
			updateVolumeIcon(amplitude); // 更新图标
			// Reposting itself keeps the volume icon updating every 300 ms; the loop ends only
			// when resetVoiceButton removes this callback.
			handler.postDelayed(amplitudeTask, 300);
		}
	};

	/**
	 * 录音按钮退出的Runnable对象
	 */
	private Runnable stopVoiceTask = new Runnable() {
		// Posted by cancelRecording, so the recorder is stopped on the next handler turn rather
		// than inside the touch callback.
		public void run() {
			resetVoiceButton();
		}
	};

	public BaseChatActivity() {
		// The layout id goes to BaseListActivity, which inflates it and provides listView.
		super(R.layout.activity_chat);
	}

	/**
	 * 发送SOS
	 */
	private void sendSos() {
		long now = System.currentTimeMillis();
		// Example: an SOS at 0 ms, then another at 9,000 ms; 9,000 is not above 10,000, so the
		// second only shows the sos_warn toast and lastSosTime is not moved.
		boolean canSos = (now - lastSosTime > 1000 * 10) ? true : false;
		if (canSos) {
			ChatMessage message = createPacket();
			// "^SOS" is the exact body multiportMessageHandle compares against to shake the screen
			// on the receiving side.
			message.setBody("^SOS");
			chatHelper.sendMassage(message);

			lastSosTime = now;
		} else
			Toast.makeText(this, R.string.sos_warn, Toast.LENGTH_SHORT).show();
	}

	private void advanceHistoryPage() {
		// Counts one more row ahead of the paged history; every pageSize rows roll into a whole
		// page. Example with pageSize 5: offset 4 becomes 5, equals pageSize, so historyPage rises
		// by one and the offset returns to 0.
		pageOffset += 1;
		if (pageOffset == pageSize) {
			historyPage += 1;
			pageOffset = 0l;
		}
	}

	/**
	 * 收到SOS消息时，震动一下聊天界面
	 */
	private void playShakeAnimation() {
		Animation shake = AnimationUtils.loadAnimation(this,
				R.anim.chat_anim);
		findViewById(R.id.chat_layout).startAnimation(shake);
	}

	/**
	 * 录音过程中放开手指，取消发送语音
	 */
	private void cancelRecording() {
		// Disabling the button stops new presses, since a disabled view does not pass touches to
		// its OnTouchListener; resetVoiceButton re-enables it 2 seconds after it runs.
		voiceButton.setEnabled(false);
		voicePopup.setVisibility(View.GONE);
		micImage.setVisibility(View.VISIBLE);
		cancelView.setVisibility(View.GONE);

		handler.post(stopVoiceTask);

		// Runs right away, before the posted stopVoiceTask stops the recorder on the next handler
		// turn.
		voiceRecorder.deleteErrorMp3File();
	}

	/**
	 * 结束录音
	 */
	private void resetVoiceButton() {
		// Both callbacks are removed before the recorder stops, so no amplitude read or second
		// stop runs afterwards.
		handler.removeCallbacks(stopVoiceTask);
		handler.removeCallbacks(amplitudeTask);
		voiceRecorder.stop();

		volumeImage.setImageResource(R.drawable.amp1);
		voiceState = 1;
		// The 2000 ms delay means a new recording cannot begin until two seconds after the
		// previous one ended, even though voiceState is already back to 1.
		handler.postDelayed(new Runnable() {
			public void run() {
				voiceButton.setEnabled(true);
			}
		}, 2000);
	}

	/** 保存漫游消息 */
	private int saveRoamingMessages(SettingModel msg) {
		// Parses the reply's D value as JSON and its "r" member as a list, then turns each entry
		// into a read MessageTable row; F picks the entry shape, 2001 for UserModel and 2002 for
		// TaskModel. Any other F returns 0 without touching the database; otherwise the count of
		// inserted rows is returned.
		MessageDao dao = new MessageDao(BeemApplication.getContext()
				.getHelper());
		List<MessageTable> messages = new ArrayList<MessageTable>();

		JSONObject reqData = JSON.parseObject(msg.getD());
		String data = reqData.getString("r");
		switch (msg.getF()) {
		case 2001:
			List<UserModel> users = JSON.parseArray(data, UserModel.class);
			for (UserModel um : users) {
				// Entries the DAO already has under their U value are skipped, as are entries
				// MessageConverter turns into an empty string, so running the sync again adds no
				// copies.
				if (dao.isExistMessage(um.getU()))
					continue;
				String array = MessageConverter
						.getJSONArray(um.getM(), um.getC());
				if (TextUtils.isEmpty(array))
					continue;

				String sender, receipter;
				// A W value of "TX" makes the local user the sender and O the receiver; any other
				// W swaps them. The row's jid is O in both directions.
				if (um.getW().equals("TX")) {
					sender = UserConfig.getJid();
					receipter = um.getO();
				} else {
					receipter = UserConfig.getJid();
					sender = um.getO();
				}

				MessageTable m = new MessageTable();
				m.setJid(um.getO());
				m.setContent(array);
				m.setCreateTime(DateUtils.datetimeStr2Timestamp(um.getD()));
				m.setReceiver(UuidUtils.getUsername(receipter));
				m.setSender(UuidUtils.getUsername(sender));
				m.setIsreaded("1");
				m.setUserId(UserConfig.getPid());
				m.setSenderJid(sender);
				m.setUuid(um.getU());

				messages.add(m);
			}
			break;
		case 2002:
			// For 2002 the conversation id is read once from the top-level "o" member and shared
			// by every entry.
			String jid = reqData.getString("o");
			List<TaskModel> tasks = JSON.parseArray(data, TaskModel.class);
			for (TaskModel tm : tasks) {
				if (dao.isExistMessage(tm.getU()))
					continue;
				String array = MessageConverter
						.getJSONArray(tm.getM(), tm.getC());
				if (TextUtils.isEmpty(array))
					continue;

				String sender = tm.getS();
				// The receiver is the group's name when the local user sent the entry, otherwise
				// the local user name.
				String receipter = sender.equals(UserConfig.getJid()) ? UuidUtils
						.getConferenceTypeMap(jid).getName() : UserConfig
						.getUserName();

				MessageTable m = new MessageTable();
				m.setContent(array);
				m.setCreateTime(DateUtils.datetimeStr2Timestamp(tm.getD()));
				m.setReceiver(receipter);
				m.setSender(UuidUtils.getUsername(sender));
				m.setJid(jid);
				m.setIsreaded("1");
				m.setUserId(UserConfig.getPid());
				m.setSenderJid(sender);
				m.setUuid(tm.getU());

				messages.add(m);
			}
			break;
		default:
			return 0;
		}

		// batchInsert runs only when there is at least one row, and the count returned lets
		// refreshHistory decide whether to reload the list.
		int size = messages.size();
		if (size > 0) {
			dao.batchInsert(messages);
		}

		return size;
	}

	private void updateVolumeIcon(double amplitude) {
		// The amplitude is truncated to an int; 0 and 1 show amp1 and each following pair moves
		// one image up, so 5.8 becomes 5 and shows amp3. Values of 12 and above, and negatives,
		// fall to amp7.
		int amp = (int) amplitude;
		switch (amp) {
		case 0:
		case 1:
			volumeImage.setImageResource(R.drawable.amp1);
			break;
		case 2:
		case 3:
			volumeImage.setImageResource(R.drawable.amp2);
			break;
		case 4:
		case 5:
			volumeImage.setImageResource(R.drawable.amp3);
			break;
		case 6:
		case 7:
			volumeImage.setImageResource(R.drawable.amp4);
			break;
		case 8:
		case 9:
			volumeImage.setImageResource(R.drawable.amp5);
			break;
		case 10:
		case 11:
			volumeImage.setImageResource(R.drawable.amp6);
			break;
		default:
			volumeImage.setImageResource(R.drawable.amp7);
			break;
		}
	}

	private void uncheckSilently(CheckBox box) {
		setCheckedSilently(box, false);
	}

	private void setCheckedSilently(CheckBox box, boolean isChecked) {
		// Detaching the listener keeps a programmatic change from re-entering onCheckedChanged and
		// cascading into other boxes; afterwards the listener is always this activity.
		box.setOnCheckedChangeListener(null);
		box.setChecked(isChecked);
		box.setOnCheckedChangeListener(this);
	}

	/**
	 * The location text or JSON goes in the body and the "lon,lat" string goes in the separate
	 * location field.
	 */
	private void sendLocation(String location, String geo) {
		ChatMessage message = createPacket();
		message.setBody(location);
		message.setLocation(geo);
		chatHelper.sendMassage(message);
	}

	/**
	 * 刷新漫游显示状态，加载离线消息
	 * 
	 * @param messageCount
	 */
	private void refreshHistory(final int messageCount) {
		// Called from the RoamingSyncTask thread, so the list work is moved to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				String roamingDate = RoamingMessageStore.getInstance()
						.getRoamingDate(jid);
				String today = DateFormatUtils.format(
						System.currentTimeMillis(), DateFormatEnum.ymd);
				// Storing today's date per jid makes the next RoamingSyncTask ask for 1 day
				// instead of 7.
				if (TextUtils.isEmpty(roamingDate) || !roamingDate.equals(today)) {
					// 新一天的漫游
					RoamingMessageStore.getInstance().setRoamingDate(jid,
							today);
				}
				
				// With nothing new stored the list is left alone; otherwise it is rebuilt from
				// loadHistory, which also resets historyPage and pageOffset.
				if (messageCount > 0) {
					// 刷新离线消息
					messageAdapter.clearMessage();
					messageAdapter.addMessage(loadHistory());
				}
			}
		});
	}

	/**
	 * 切换语音布局与输入框的显示
	 * 
	 * @param showVoice
	 *            是否显示语音布局
	 */
	private void showVoiceLayout(boolean showVoice) {
		if (showVoice) {
			// INVISIBLE rather than GONE keeps the input's layout space while the voice layout is
			// shown.
			inputEdit.setVisibility(View.INVISIBLE);
			voiceLayout.setVisibility(View.VISIBLE);
		} else {
			voiceLayout.setVisibility(View.GONE);
			inputEdit.setVisibility(View.VISIBLE);
		}
	}

	private void showDraft(String content) {
		List<String> drafts = new ArrayList<String>();
		while (content.length() != 0) {
			int tagIdx = 0;
			if ((tagIdx = content.indexOf("<i@")) == 0) {
				tagIdx = content.indexOf(".gif>") + 5;
				drafts.add(content.substring(0, tagIdx));

				content = content.substring(tagIdx);
			} else if (tagIdx < 0) {
				drafts.add(content);
				break;
			} else {
				drafts.add(content.substring(0, tagIdx));

				content = content.substring(tagIdx);
			}
		}

		for (String s : drafts) {
			// Only tags with one or two digits become icons; any other piece, including other
			// "<i@" text, is appended as plain text.
			if (s.matches("<i@\\d{1,2}.gif>")) {
				inputEdit.append(buildFaceSpan(s));
			} else {
				inputEdit.append(s);
			}
		}
	}

	/**
	 * 设置表情、功能界面选择框的可见性
	 * 
	 * @param visible
	 *            是否可见
	 */
	private void setFunctionVisible(boolean visible) {
		if (visible)
			functionLayout.setVisibility(View.VISIBLE);
		else
			functionLayout.setVisibility(View.GONE);
	}

	/**
	 * 将代表表情的串解析为可以显示的样式
	 * 
	 * @param content
	 *            代表表情的串
	 * @return SpannableString
	 */
	private SpannableString buildFaceSpan(String content) {
		String drawableName = "drawable/f"
				+ content.substring(3, content.indexOf(".gif"));
		int resId = getResources().getIdentifier(drawableName, null,
				getPackageName());
		ImageSpan faceIcon = new ImageSpan(this, resId);

		String tag = String.format("<i@%s.gif>",
				drawableName.replace("drawable/f", ""));
		SpannableString spannable = new SpannableString(tag);
		spannable.setSpan(faceIcon, 0, spannable.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannable;
	}

	/**
	 * 分享文本消息内容
	 * 
	 * @param data
	 *            待分享内容
	 */
	private void shareText(String data) {
		// The message text is put into the share_text string resource and offered through the
		// system chooser as plain text.
		String content = getString(R.string.share_text, data);

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		intent.setType("text/plain");
		startActivity(Intent.createChooser(intent, "分享到"));
	}

	/**
	 * 分享图片消息内容
	 * 
	 * @param imageName
	 *            图片文件名称
	 */
	private void shareImage(String imageName) {
		File imageFile = new File(AppCacheUtils
				.getPathByFolderType(AppCacheUtils.FolderType.images), imageName);
		// When the cached image file is missing nothing is shared and no message is shown.
		if (imageFile.exists()) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
			startActivity(Intent.createChooser(intent, "分享到"));
		}
	}

	/**
	 * 开始录音事件
	 * 
	 * @param fileName
	 *            文件名称
	 */
	private void startRecording(String fileName) {
		voiceRecorder.start(fileName);
		// Volume polling starts 300 ms after the recorder is started.
		handler.postDelayed(amplitudeTask, 300);
	}

	/**
	 * 结束聊天窗口，需要保存草稿
	 */
	private void finishChat() {
		// Any earlier draft for this jid is deleted first, so at most one draft row is written per
		// exit, and an empty input leaves none.
		MessageDao dao = new MessageDao(BeemApplication.getContext()
				.getHelper());
		// 清理掉草稿
		dao.cleanUnsendMessage(jid);

		// 保存草稿
		String content = inputEdit.getText().toString();
		if (content.length() > 0) {
			MessageTable message = new MessageTable();
			// Type "1" is the draft marker; initView reads drafts back through getUnsendMessage.
			message.setType("1");// 标记为草稿
			message.setJid(jid);
			message.setContent(content);
			message.setCreateTime(System.currentTimeMillis());
			message.setUserId(UserConfig.getPid());

			dao.createEntity(message);
		}

		messageAdapter.stopTimer();

		Intent intent = new Intent();
		// Broadcasts the "bsrs.push.message" action before leaving.
		intent.setAction("bsrs.push.message");
		sendBroadcast(intent);

		// Calls the superclass directly, because this class's own onBackPressed would show the
		// transfer dialog again or loop back into finishChat.
		super.onBackPressed();
	}

	private List<MessageTable> loadHistory() {
		// Paging starts over. Unread rows take priority and are marked read; with no unread rows
		// the newest page is loaded instead.
		historyPage = 0l;
		pageOffset = 0l;

		MessageDao dao = new MessageDao(BeemApplication.getContext()
				.getHelper());
		List<MessageTable> messages = dao.getUnreadMessage(jid);
		if (messages.size() > 0) {
			dao.markToReadedById(messages);
		} else { // 离线消息默认加载最新的数据
			messages = dao.getHistoryMessage(jid, historyPage, pageSize,
					pageOffset);
		}

		int size = messages.size();
		if (size != 0) {
			// Example: 7 unread rows give historyPage = 7 / 5 = 1 and pageOffset = 7 % 5 = 2. With
			// 0 rows both stay 0.
			historyPage = size / pageSize;
			pageOffset = size % pageSize;
		}

		return messages;
	}

	/**
	 * 获取表情界面实例
	 * 
	 * @return 表情布局
	 */
	private View getFaceView() {
		// Inflated once and cached; it is inflated against functionLayout for layout params but
		// not attached, because onCheckedChanged adds it after clearing the frame.
		if (faceView == null) {
			faceView = getLayoutInflater().inflate(R.layout.viewpager_face,
					functionLayout, false);

			ViewPager pager = (ViewPager) faceView.findViewById(R.id.pager);
			PageIndicator indicator = (CirclePageIndicator) faceView
					.findViewById(R.id.indicator);
			ViewPagerAdapter adapter = new ViewPagerAdapter<>(
					getLayoutInflater(), new FaceGridBinder());
			// The listener keeps the indicator dot on the current page; the indicator is bound
			// only after the adapter has data.
			pager.setOnPageChangeListener(new PageChangeListener(indicator,
					pager));
			pager.setAdapter(adapter);
			adapter.update(FaceData.getFaceData());
			indicator.setViewPager(pager);
		}

		return faceView;
	}

	/**
	 * 获取功能界面实例
	 * 
	 * @return 功能界面布局
	 */
	private View getPluginView() {
		// Same pager layout as the face view, but filled by FunctionGridBinder with the subclass's
		// getFaceMenus pages; those pages are read only once, on first inflation.
		if (pluginView == null) {
			pluginView = getLayoutInflater().inflate(R.layout.viewpager_face,
					functionLayout, false);
			ViewPager pager = (ViewPager) pluginView.findViewById(R.id.pager);
			PageIndicator indicator = (CirclePageIndicator) pluginView
					.findViewById(R.id.indicator);
			ViewPagerAdapter adapter = new ViewPagerAdapter<>(
					getLayoutInflater(), new FunctionGridBinder());
			pager.setOnPageChangeListener(new PageChangeListener(indicator,
					pager));
			pager.setAdapter(adapter);
			adapter.update(getFaceMenus());
			indicator.setViewPager(pager);
		}

		return pluginView;
	}

	/**
	 * 获取语音界面实例
	 * 
	 * @return 录音布局
	 */
	private View getVoiceView() {
		if (voiceView == null) {
			voiceView = getLayoutInflater().inflate(R.layout.layout_voice,
					functionLayout, false);

			// This is the only place voiceButton gets its touch listener, so press-and-hold
			// recording works only after the voice panel has been shown once.
			voiceButton = (Button) voiceView.findViewById(R.id.btn_voice);
			voiceButton.setOnTouchListener(this);
			voiceHintText = (TextView) voiceView.findViewById(R.id.tv_voice);
		}

		return voiceView;
	}

	/**
	 * 初始化录音提示布局
	 */
	private void initVoiceViews() {
		// These views belong to the activity layout and are shared by every recording; one
		// AudioRecorderHelper is reused for all of them.
		volumeImage = (ImageView) findViewById(R.id.volume); // 音量显示
		voicePopup = findViewById(R.id.rcChat_popup); // Popup根布局
		micImage = (ImageView) findViewById(R.id.img1); // 中心显示
		cancelImage = (ImageView) findViewById(R.id.sc_img1); // 按着不放显示
		cancelView = (LinearLayout) findViewById(R.id.del_re); // 取消区域
		recordingHint = (LinearLayout) findViewById(R.id.voice_rcd_hint_rcding); // 录音中...状态
		loadingHint = (LinearLayout) findViewById(R.id.voice_rcd_hint_loading); // 加载中状态
		tooShortHint = (LinearLayout) findViewById(R.id.voice_rcd_hint_tooshort); // 录音过短状态

		voiceRecorder = new AudioRecorderHelper();
	}

	private void initChatHelper() {
		// The listener is registered before the contact is set and the service is bound.
		chatHelper = new ChatHelper(this, getChatType());
		chatHelper.setCharLisenter(this);
		chatHelper.refrenceContact(getIntent().getData());
		chatHelper.bindSevice();
	}

	/**
	 * 分享选中的消息
	 */
	private void shareMessage() {
		// A single-part message is shared by type: text as is, location as "address(lon,lat)",
		// file, voice and sos only show share_error. Anything else is a face or an image.
		List<MessageModel> msgs = JSON.parseArray(selectedMessage.getContent(),
				MessageModel.class);
		if (msgs.size() == 1) {
			MessageModel message = msgs.get(0);
			if (message.getMsgType().intValue() == MessageType.text.getType()) {
				shareText(message.getContent());
			} else if (message.getMsgType().intValue() == MessageType.file
					.getType()) {
				Toast.makeText(this, R.string.share_error, Toast.LENGTH_SHORT)
						.show();
			} else if (message.getMsgType().intValue() == MessageType.location
					.getType()) {
				LocationModel location = JSON.parseObject(message.getContent(),
						LocationModel.class);
				shareText(location.getAddress() + "(" + location.getLongitude()
						+ "," + location.getLatitude() + ")");
			} else if (message.getMsgType().intValue() == MessageType.voice
					.getType()) {
				Toast.makeText(this, R.string.share_error, Toast.LENGTH_SHORT)
						.show();
			} else if (message.getMsgType().intValue() == MessageType.sos
					.getType()) {
				Toast.makeText(this, R.string.share_error, Toast.LENGTH_SHORT)
						.show();
			} else {
				String content = message.getContent();
				// Example: "12.gif" gives index 12, under 90, so its built-in description is
				// shared; "95.gif" is shared as that text; "abc.jpg" fails the pattern and is
				// shared as a cached image file.
				if (content.matches("\\d{1,2}.gif")) {
					// 内置表情分享描述文字
					int faceIndex = Integer.parseInt(content.split("\\.")[0]);
					if (faceIndex < 90) {
						shareText(FaceData.getFaceDes(faceIndex));
					} else {
						shareText(content);
					}
				} else {
					shareImage(content);
				}
			}
		} else {
			// A multi-part message becomes one text share: text parts as is, built-in faces below
			// 90 as their descriptions, and every other part as "[图片]".
			StringBuilder content = new StringBuilder();
			for (MessageModel msg : msgs) {
				if (msg.getMsgType().intValue() == MessageType.text.getType()) {
					content.append(msg.getContent());
				} else {
					String face = msg.getContent();
					if (face.matches("\\d{1,2}.gif")) {
						int faceIndex = Integer.parseInt(face.split("\\.")[0]);
						if (faceIndex < 90) {
							content.append(FaceData.getFaceDes(faceIndex));
						} else {
							content.append("[图片]");
						}
					} else {
						content.append("[图片]");
					}
				}
			}
			shareText(content.toString());
		}
	}

	/**
	 * 复制选中消息中的文本内容
	 */
	private void copyMessages() {
		// Only text parts are joined. When there are none the clipboard is left unchanged and
		// copy_null is shown.
		StringBuffer buffer = new StringBuffer();
		for (MessageModel message : JSON.parseArray(
				selectedMessage.getContent(), MessageModel.class)) {
			if (message.getMsgType().intValue() == MessageType.text.getType()) {
				buffer.append(message.getContent());
			}
		}

		if (buffer.length() != 0) {
			((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE))
					.setText(buffer);
			Toast.makeText(this, R.string.copy_success, Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(this, R.string.copy_null, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onSended(ChatMessage message) {
		// the user's own copy (text, picture, voice, file) keeps the conversation's name on its row
		message.setName(showName);
		// Storing runs on the thread pool so the database write stays off the UI thread;
		// SendMessageTask also advances the paging by one row.
		BeemApplication.getContext().getThreadPool()
				.execute(new SendMessageTask(message));
	}

	@Override
	public void request() {
	}

	@Override
	public int getTitleName() {
		return R.string.chat_room;
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh loads the next older page off the UI thread; the spinner is stopped by
		// MSG_ONLOAD_HISTORY or MSG_REFRESH_FINISH.
		BeemApplication.getContext().getThreadPool()
				.execute(new LoadHistoryTask());
	}

	@Override
	public void initView() {
		// Registered first so the face and function grid events reach the onEventMainThread
		// methods; unregistered in onDestroy.
		EventBus.getDefault().register(this);

		// Both values must be read before onChatReady, which runs before super.initView and before
		// any of this class's view fields are assigned.
		jid = getIntent().getStringExtra("jid");
		showName = getIntent().getStringExtra("show_name");

		onChatReady();

		super.initView();
		listView.getList().setDividerHeight(0);
		listView.getList().setSelector(R.color.transparent);
		listView.getList().setVerticalScrollBarEnabled(true);
		// The list uses this activity as touch listener too, so onTouch tells the list apart from
		// the voice button by comparing views.
		listView.getList().setOnTouchListener(this);
		registerForContextMenu(listView.getList());
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// The badge is cleared only when scrolling settles with the last row visible.
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
						unreadCount = 0;
						unreadView.setVisibility(View.GONE);
					}
					break;
				default:
					break;
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		faceBox = (CheckBox) findViewById(R.id.cb_face);
		faceBox.setOnCheckedChangeListener(this);
		plusBox = (CheckBox) findViewById(R.id.cb_plus_sign);
		plusBox.setOnCheckedChangeListener(this);
		voiceOrSendBox = (CheckBox) findViewById(R.id.cb_voice_or_send);
		voiceOrSendBox.setOnCheckedChangeListener(this);
		voiceBox = (CheckBox) findViewById(R.id.cb_voice);
		voiceBox.setOnCheckedChangeListener(this);

		inputEdit = (EditText) findViewById(R.id.et_content);
		inputEdit.setOnClickListener(this);
		inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					hideFunctionPanels();
			}
		});
		// The watcher swaps the send/voice icon, sends composing notices in single chats, and
		// opens the member picker on "@" in group chats.
		inputEdit.addTextChangedListener(new InputWatcher());

		functionLayout = (FrameLayout) findViewById(R.id.fl_function);
		voiceLayout = (FrameLayout) findViewById(R.id.fl_voice);
		voiceLayout.setOnClickListener(this);
		unreadView = (TextView) findViewById(R.id.unreadcount);
		unreadView.setOnClickListener(this);

		initVoiceViews();

		// loadHistory sets historyPage and pageOffset before pull-to-refresh can use them.
		messageAdapter = new ChatMessageAdapter(this, loadHistory(),
				getChatType());
		listView.setAdapter(messageAdapter);

		// 加载草稿
		MessageDao dao = new MessageDao(BeemApplication.getContext()
				.getHelper());
		// Only the first unsent row is shown; finishChat writes at most one per conversation.
		List<MessageTable> draftMessage = dao.getUnsendMessage(jid);
		if (draftMessage.size() > 0) {
			showDraft(draftMessage.get(0).getContent());
		}

		// Done last because onXmppOK calls messageAdapter.setChat, so the adapter has to exist
		// first.
		initChatHelper();
		// Roaming history is fetched on a plain thread only when a ZMQ address is configured.
		if (!TextUtils.isEmpty(UserConfig.getZmqAddress()))
			new Thread(new RoamingSyncTask()).start();
	}

	/**
	 * 聊天窗口已经处于打开状态, 有新消息来时做一下提示
	 * 
	 * @param msg
	 *            xmpp 消息对象
	 * @param oldMsg
	 *            存储的本地缓存对象
	 */
	public void multiportMessageHandle(ChatMessage msg, MessageTable oldMsg) {
		// The stored jid is compared with the bare form of this window's jid, so only messages for
		// the open conversation are added; an exact "^SOS" body also shakes the screen.
		if (oldMsg != null && oldMsg.getJid().equals(org.jivesoftware.smack.util.StringUtils.parseBareAddress(jid))) {
			notifyNewMessage(oldMsg);

			String content = msg.getBody();
			if (content != null && content.equals("^SOS")) {
				handler.sendEmptyMessage(MessageHandler.MSG_VIBRATE);
			}
		}
	}

	/**
	 * 返回当前的会话类型
	 * 
	 * @return
	 */
	protected abstract ChatHelper.CHAT_TYPE getChatType();

	protected abstract List<List<FunctionModel>> getFaceMenus();

	/**
	 * 创建待发送的消息，不同的会话类型有不同的实现
	 * 
	 * @return
	 */
	protected abstract ChatMessage createPacket();

	/**
	 * 处理已发送或收到的消息，不同的会话类型有不同的实现
	 * 
	 * @param message
	 */
	protected abstract void storeMessage(ChatMessage message);

	/**
	 * 不同的会话类型有不同的实现
	 */
	protected abstract void onChatReady();

	protected abstract void onConnected();

	/**
	 * 清除历史消息
	 */
	protected void clearHistory() {
		BeemApplication.getContext().getThreadPool()
				.execute(new ClearHistoryTask());
	}

	protected void sendText(String text) {
		ChatMessage message = createPacket();
		message.setBody(text);
		chatHelper.sendMassage(message);
	}

	protected void notifyNewMessage(MessageTable message) {
		if (message != null) {
			// The row goes through a JSON string and is parsed again in the handler, so the
			// adapter receives a separate instance.
			String content = JSON.toJSONString(message);

			android.os.Message msg = handler.obtainMessage();
			msg.what = MessageHandler.MSG_NEW_MESSAGE;
			msg.obj = content;
			handler.sendMessage(msg);
		}
	}

	protected void sendImagePath(String path) {
		String tag = UuidUtils.getUUID() + ".jpg";
		File out = new File(AppCacheUtils
				.getPathByFolderType(AppCacheUtils.FolderType.images), tag);
		try {
			FileUtils.copy(new File(path), out);
			tag = String.format(faceTagFormat, tag);
			chatHelper.sendImage(tag, MessageType.face_image.getType(), null,
					null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void resendMessage(MessageTable item) {
		// Rebuilds a send from the stored JSON content. Location resends use the stored content as
		// body and "lon,lat" as geo; SOS goes through sendSos, so the 10-second limit applies.
		List<MessageModel> msgs = JSON.parseArray(item.getContent(),
				MessageModel.class);
		if (msgs.size() == 1) {
			MessageModel message = msgs.get(0);
			if (message.getMsgType().intValue() == MessageType.text.getType()) {
				String text = message.getContent();
				ChatMessage msg = createPacket();
				msg.setBody(text);
				chatHelper.sendMassage(msg);
			} else if (message.getMsgType().intValue() == MessageType.file
					.getType()) {
				chatHelper.sendFile(message.getFilePath());
			} else if (message.getMsgType().intValue() == MessageType.location
					.getType()) {
				LocationModel locatoin = JSON.parseObject(message.getContent(),
						LocationModel.class);
				String geo = locatoin.getLongitude() + ","
						+ locatoin.getLatitude();
				sendLocation(message.getContent(), geo);
			} else if (message.getMsgType().intValue() == MessageType.voice
					.getType()) {
				chatHelper.sendVoice(message.getContent());
			} else if (message.getMsgType().intValue() == MessageType.sos
					.getType()) {
				sendSos();
			} else {
				String tag = String.format(faceTagFormat, message.getContent());
				chatHelper.sendImage(tag, MessageType.face_image.getType(),
						null, null);
			}
		} else {
			StringBuilder content = new StringBuilder();
			for (MessageModel msg : msgs) {
				if (msg.getMsgType().intValue() == MessageType.text.getType()) {
					content.append(msg.getContent());
				} else {
					content.append(String.format(faceTagFormat,
							msg.getContent()));
				}
			}

			ChatMessage message = createPacket();
			message.setBody(content.toString());
			chatHelper.sendMassage(message);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled; camera and gallery results arrive through
		// photoCallback instead.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case requestFile:
				String filePath = BitmapUtils.getPathFromUri(this, data.getData());
				File input = new File(filePath);
				long fileSize = input.length();
				// The limit is 20 * 1024 * 1024 = 20,971,520 bytes; a file of exactly that size or
				// larger only shows file_large.
				if (fileSize < 20 * 1024 * 1024) {
					chatHelper.sendFile(filePath);
				} else {
					Toast.makeText(this, R.string.file_large, Toast.LENGTH_LONG)
							.show();
				}
				break;
			case requestVideo:
				String videoPath = BitmapUtils
						.getPathFromUri(this, data.getData());
				File video = new File(videoPath);
				// Only the video file's name, not its full path, is passed to sendVideo.
				chatHelper.sendVideo(video.getName());
				break;
			case requestLocation:
				// The location screen returns the label in "json_key" and the coordinates in
				// "location_key", which become the body and the geo field.
				String label = data.getStringExtra("json_key");
				String location = data.getStringExtra("location_key");
				sendLocation(label, location);
				break;
			case requestAssign:
				String assignName = data.getStringExtra("assign_name");
				// The chosen member name is appended after the "@" that opened the picker.
				inputEdit.append(assignName);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Confirming the dialog runs StopTransferListener, which closes the adapter's transfer and
		// then finishChat; cancelling keeps the chat open.
		if (!messageAdapter.isEmpty()) {
			DialogUtils.showDialog(this, R.string.warning,
					R.string.stop_file_transfer, R.string.cancel,
					R.string.sure, new StopTransferListener());
		} else {
			finishChat();
		}
	}

	@Override
	public void onReceive(ChatMessage message) {
		// A composing notice only changes the title; 6 seconds later MSG_WORKFLOW runs onChatReady
		// again on the main thread. Every other message is stored on the thread pool.
		if (message.getIscomposing().equals("1")) {
			setTitle("正在输入中");
			new Handler().postDelayed(new Runnable() {
				public void run() {
					handler.sendEmptyMessage(MessageHandler.MSG_WORKFLOW);
				}
			}, 6000);
		} else {
			BeemApplication.getContext().getThreadPool()
					.execute(new SendMessageTask(message));
		}
	}

	@Override
	public void onStateChanged(IChat chat) {
	}

	@Override
	public void onXmppOK(IChat chat) {
		// The adapter gets the chat before the subclass's onConnected runs.
		messageAdapter.setChat(chat);
		onConnected();
	}

	@Override
	public void onSuccess(String msg) {
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton,
			boolean isChecked) {
		// 语音和发送按钮是同一个位置，所以状态改变时需要注意
		if (compoundButton.getId() == R.id.cb_voice_or_send
				&& inputEdit.length() > 0) {
			uncheckSilently(voiceOrSendBox);

			// 发送SOS也做特殊处理
			sendInputText();
		} else {
			// Otherwise the panel frame simply follows the box's new state.
			setFunctionVisible(isChecked);

			if (isChecked) {
				// 隐藏软键盘，仅作用于文字输入
				hideKeyboard();
				// The panel views are cached single instances, so the previous one is detached
				// before another is added; a view that already has a parent cannot be added again.
				functionLayout.removeAllViewsInLayout();

				switch (compoundButton.getId()) {
				case R.id.cb_face:
					showVoiceLayout(false);

					functionLayout.addView(getFaceView());

					// Face and plus boxes clear the others silently, so only one panel is active
					// and no listener reopens another.
					uncheckSilently(plusBox);
					uncheckSilently(voiceOrSendBox);
					uncheckSilently(voiceBox);
					break;
				case R.id.cb_plus_sign:
					showVoiceLayout(false);

					functionLayout.addView(getPluginView());

					uncheckSilently(faceBox);
					uncheckSilently(voiceOrSendBox);
					uncheckSilently(voiceBox);
					break;
				case R.id.cb_voice:
					functionLayout.addView(getVoiceView());
					break;
				case R.id.cb_voice_or_send:
					// This box replaces the input with the voice layout and shows the voice panel;
					// voiceBox is then mirrored below.
					showVoiceLayout(true);

					functionLayout.addView(getVoiceView());

					uncheckSilently(faceBox);
					uncheckSilently(plusBox);
					break;
				default:
					break;
				}
			} else {
				// On uncheck the input returns for the send/voice box, and the keyboard comes up
				// for every box except voiceBox.
				if (compoundButton.getId() == R.id.cb_voice_or_send)
					showVoiceLayout(false);

				if (compoundButton.getId() != R.id.cb_voice)
					showKeyboard();
			}

			// voiceBox is set silently to match, so the two voice boxes never disagree.
			if (compoundButton.getId() == R.id.cb_voice_or_send)
				setCheckedSilently(voiceBox, isChecked);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.unreadcount:
			// MSG_UNREAD jumps to the last row, clears the badge and then also plays the shake
			// animation.
			handler.sendEmptyMessage(MessageHandler.MSG_UNREAD);
			break;
		case R.id.et_content:
			hideFunctionPanels();
			break;
		case R.id.fl_voice:
			// Toggling through setChecked runs onCheckedChanged as usual.
			voiceBox.setChecked(!voiceBox.isChecked());
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (view == listView.getList()) {
			// A press on the list closes panels and keyboard, and returning false lets the list
			// still scroll.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				hideFunctionPanels();
				hideKeyboard();
			}
		} else {
			// Window positions of the button and the cancel area, compared below with the event's
			// raw coordinates.
			int location[] = new int[2];
			voiceButton.getLocationInWindow(location);
			int startY = location[1];
			int startX = location[0];

			int cancelLocation[] = new int[2];
			cancelView.getLocationInWindow(cancelLocation);
			int cancelStartY = cancelLocation[1];
			int cancelStartX = cancelLocation[0];

			if (event.getAction() == MotionEvent.ACTION_DOWN
					&& voiceState == 1) {
				// A press counts only when it falls below and to the right of the button's
				// top-left corner.
				if (event.getRawY() > startY && event.getRawX() > startX) {// 判断手势按下的位置是否是语音录制按钮的范围内
					// State 3 right away ignores further presses until the posted start sets state
					// 2.
					voiceState = 3;
					voiceHintText.setText(R.string.voice_btn_touch_value);

					voicePopup.setVisibility(View.VISIBLE);
					loadingHint.setVisibility(View.VISIBLE);
					recordingHint.setVisibility(View.GONE);
					tooShortHint.setVisibility(View.GONE);
					micImage.setVisibility(View.VISIBLE);
					cancelView.setVisibility(View.GONE);

					// The start time is set again inside the posted runnable, so the duration is
					// counted from when the recorder actually started.
					recordStartTime = SystemClock.elapsedRealtime();

					// Each recording gets a new UUID ".mp3" name, later passed to sendVoice.
					audioFileName = UuidUtils.getUUID() + ".mp3";
					handler.post(new Runnable() {
						public void run() {
							// While the too-short hint is showing, the loading hint is not swapped
							// for the recording hint.
							if (!cancelingVoice) {
								loadingHint.setVisibility(View.GONE);
								recordingHint.setVisibility(View.VISIBLE);
							}

							startRecording(audioFileName);

							recordStartTime = SystemClock.elapsedRealtime();
							voiceState = 2;
						}
					});
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP
					&& voiceState == 2) {// 松开手势时执行录制完成
				// Set to 3 at once so a second release is ignored.
				voiceState = 3;
				voiceHintText.setText(R.string.voice_btn_default_value);

				// Releasing inside the cancel area drops the recording instead of sending it.
				if (event.getRawY() >= cancelStartY
						&& event.getRawY() <= cancelStartY + cancelView.getHeight()
						&& event.getRawX() >= cancelStartX
						&& event.getRawX() <= cancelStartX
								+ cancelView.getWidth()) {
					cancelRecording();
				} else {
					voiceButton.setEnabled(false);
					recordingHint.setVisibility(View.GONE);
					recordEndTime = SystemClock.elapsedRealtime(); // 获取手指松开时间

					// Whole seconds, truncated: 999 ms gives 0 and is too short, 1000 ms gives 1
					// and is sent.
					int useTime = (int) ((recordEndTime - recordStartTime) / 1000);// 计算本次录制时长
					if (useTime < 1) {// 按时间长度来区分，是否录音过短，显示不同提示ui，并不发送录音
						cancelingVoice = true;
						loadingHint.setVisibility(View.GONE);
						tooShortHint.setVisibility(View.VISIBLE);
						// The too-short hint stays for 500 ms before everything resets, and
						// returning false skips the cancel-area checks below.
						handler.postDelayed(new Runnable() {
							public void run() {
								resetVoiceButton();
								tooShortHint.setVisibility(View.GONE);
								voicePopup.setVisibility(View.GONE);
								cancelingVoice = false;

								voiceRecorder.deleteErrorMp3File();
							}
						}, 500);
						
						return false;
					}

					// After 300 ms the recorder is stopped through resetVoiceButton first, and
					// only then is the file sent.
					handler.postDelayed(new Runnable() {
						public void run() {
							resetVoiceButton();
							chatHelper.sendVoice(audioFileName);
							voicePopup.setVisibility(View.GONE);
						}
					}, 300);
				}
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {// 异常结束取消录音
				// A cancelled gesture drops the recording whatever voiceState is.
				cancelRecording();
			}

			// Runs for every event on the button, moves included: above the button's top the
			// cancel area replaces the mic, and over the cancel area it gets the focused
			// background and animations.
			if (event.getRawY() < startY) {
				Animation cancelAnimation = AnimationUtils.loadAnimation(this,
						R.anim.cancel_rc);
				Animation cancelAnimation2 = AnimationUtils.loadAnimation(this,
						R.anim.cancel_rc2);

				micImage.setVisibility(View.GONE);
				cancelView.setVisibility(View.VISIBLE);
				cancelView.setBackgroundResource(R.drawable.voice_rcd_cancel_bg);

				if (event.getRawY() >= cancelStartY
						&& event.getRawY() <= cancelStartY + cancelView.getHeight()
						&& event.getRawX() >= cancelStartX
						&& event.getRawX() <= cancelStartX
								+ cancelView.getWidth()) {
					cancelView.setBackgroundResource(R.drawable.voice_rcd_cancel_bg_focused);
					cancelImage.startAnimation(cancelAnimation);
					cancelImage.startAnimation(cancelAnimation2);
				}
			} else {
				// Back at or below the button's top, the mic returns and the cancel background is
				// cleared.
				micImage.setVisibility(View.VISIBLE);
				cancelView.setVisibility(View.GONE);
				cancelView.setBackgroundResource(0);
			}

			return super.onTouchEvent(event);
		}

		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Ids 1 to 4 match the items added in onCreateContextMenu; id 4 does nothing.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		selectedMessage = messageAdapter.getItem(info.position);
		switch (item.getItemId()) {
		case 1:
			copyMessages();
			return false;
		case 2:
			TransmitActivity.startTransmitActivity(this, selectedMessage);
			return false;
		case 3:
			shareMessage();
			return false;
		case 4:
			return false;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * 同时只能打开一个CHAT窗口
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Every chat screen in the application's list is finished and removed before this one is
		// created, so only one chat window is left open.
		List<Activity> list = BeemApplication.getContext().getList();
		for (Activity a : list) {
			if (a instanceof BaseChatActivity) {
				a.finish();
				BeemApplication.getContext().removeActivity(a);
			}
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, 1, 0, "复制");
		menu.add(0, 2, 0, "转发");
		menu.add(0, 3, 0, "分享");
		menu.add(0, 4, 0, "更多");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also releases the adapter's media player and requests and unbinds the chat service.
		EventBus.getDefault().unregister(this);

		messageAdapter.destoryMediaPlayer();
		messageAdapter.cancelRequest();
		chatHelper.unbindService();
	}

	public void onEventMainThread(String message) {
		if (message.equals("delete_icon")) {
			if (inputEdit.length() > 0) {
				KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_DEL);
				KeyEvent keyEventUp = new KeyEvent(KeyEvent.ACTION_UP,
						KeyEvent.KEYCODE_DEL);
				inputEdit.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);
				inputEdit.onKeyUp(KeyEvent.KEYCODE_DEL, keyEventUp);
			}
		} else {
			int resId = getResources().getIdentifier(message, null,
					getPackageName());
			ImageSpan faceIcon = new ImageSpan(this, resId);

			String tag = String.format("<i@%s.gif>",
					message.replace("drawable/f", ""));
			SpannableString spannable = new SpannableString(tag);
			spannable.setSpan(faceIcon, 0, spannable.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			inputEdit.append(spannable);
		}
	}

	public void onEventMainThread(EmptyModel message) {
		// EmptyModel events only redraw the list.
		messageAdapter.notifyDataSetChanged();
	}

	public void onEventMainThread(FunctionModel message) {
		// Camera and gallery results come back through photoCallback, while file and location
		// results come back through onActivityResult with their request codes.
		switch (message.getType()) {
		case photograph:
			GalleryFinal.openCamera(requestCamera, photoCallback);
			break;
		case image:
			GalleryFinal.openGallerySingle(requestGallery, photoCallback);
			break;
		case file:
			FileChooserActivity.startFileChooserActivity(this, requestFile);
			break;
		case location:
			LocationShareActivity.startLocationShareActivity(this,
					requestLocation);
			break;
		case sos:
			sendSos();
			break;
		default:
			break;
		}
	}

	/**
	 * 隐藏展开的聊天功能面板并取消各开关
	 */
	private void hideFunctionPanels() {
		// Boxes are cleared silently so their listener does not bring the keyboard back.
		setFunctionVisible(false);
		uncheckSilently(faceBox);
		uncheckSilently(plusBox);
		uncheckSilently(voiceBox);
		uncheckSilently(voiceOrSendBox);
	}

	/**
	 * 隐藏键盘
	 */
	private void hideKeyboard() {
		// Needs a focused view for its window token; with no focus nothing is hidden.
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (manager.isActive()) {
				manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	/**
	 * 显示键盘
	 */
	private void showKeyboard() {
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
				.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		inputEdit.requestFocus();
	}

	private void sendInputText() {
		// After lowercasing, typed "^SOS" no longer equals the marker multiportMessageHandle
		// checks, so only sendSos can trigger the shake.
		String content = inputEdit.getText().toString();

		// 发送SOS要全部转换位小写
		if (content.equals("^SOS"))
			content = content.toLowerCase();

		ChatMessage message = createPacket();
		message.setBody(content);
		chatHelper.sendMassage(message);

		inputEdit.getText().clear();
	}

	private void sendComposingNotice() {
		// 到了发送通告的时间
		long now = System.currentTimeMillis();
		// Example: keys at 0 ms and 4,000 ms send one notice; the next goes out only after more
		// than 6,000 ms have passed since the last notice.
		boolean needComposing = (now - lastTypingTime > 1000 * 6) ? true
				: false;
		if (needComposing) {
			// A bare chat packet with only the composing flag, sent straight through BeemService
			// rather than ChatHelper.
			Message message = new Message();
			message.setTo(jid);
			message.setType(Message.Type.chat);
			message.setIscomposing("1");

			BeemService.sendPacket(message);

			lastTypingTime = now;
		}
	}

	protected void addMoreMenu(Menu menu, List<String> titles) {
		// Subclasses add titles here; onOptionsItemSelected matches items by title text, so a
		// "清除消息" entry clears history.
		SubMenu subMenu = menu.addSubMenu("更多");
		for (String title : titles)
			subMenu.add(title);
		subMenu.getItem().setIcon(R.drawable.btn_more_selector)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Compared by title because submenu items are added without ids; with no condensed title
		// set, getTitleCondensed returns the plain title.
		if ("清除消息".equals(item.getTitleCondensed())) {
			clearHistory();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs on the main thread and is the only place background tasks change the list, refresh
	 * spinner or badge.
	 */
	protected static class MessageHandler extends Handler {
		public static final int MSG_NEW_MESSAGE = 1;
		public static final int MSG_CHAT_CLEAR = 2;
		public static final int MSG_ONLOAD_HISTORY = 3;
		public static final int MSG_REFRESH_FINISH = 4;
		public static final int MSG_UNREAD = 6;
		public static final int MSG_VIBRATE = 7;
		public static final int MSG_WORKFLOW = 8;

		private final BaseChatActivity activity;

		public MessageHandler(BaseChatActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_NEW_MESSAGE:
				MessageTable message = JSON.parseObject(msg.obj.toString(),
						MessageTable.class);
				activity.messageAdapter.addMessage(message);
				// If the previously last row was visible (count minus 2 after the add), the list
				// follows to the end. Example: rows 0 to 9 shown, count becomes 11, 9 equals 11 -
				// 2, so it scrolls.
				if (activity.listView.getList().getLastVisiblePosition() == (activity.messageAdapter
						.getCount() - 2)) {
					activity.listView.getList().setSelection(
							activity.messageAdapter.getCount());
				} else {
					// When not at the bottom, the user's own message still scrolls to the end and
					// clears the badge; anyone else's raises the badge by one.
					if (message.getSender().equals(UserConfig.getUserName())) {
						activity.listView.getList().setSelection(
								activity.messageAdapter.getCount());
						// 清除未读计数
						unreadCount = 0;
						unreadView.setVisibility(View.GONE);
					} else {
						unreadCount++;
						unreadView.setText(String.valueOf(unreadCount));
						unreadView.setVisibility(View.VISIBLE);
					}
				}
				break;
			case MSG_CHAT_CLEAR:
				activity.messageAdapter.clearMessage();
				break;
			case MSG_ONLOAD_HISTORY:
				// The list comes from LoadHistoryTask; the cast is unchecked.
				List<MessageTable> messages = (List<MessageTable>) msg.obj;
				activity.messageAdapter.addMessage(messages);
				activity.listView.getSwipeToRefresh().setRefreshing(false);
				break;
			case MSG_REFRESH_FINISH:
				activity.listView.getSwipeToRefresh().setRefreshing(false);
				break;
			case MSG_UNREAD:
				activity.listView.getList().setSelection(
						activity.messageAdapter.getCount());
				unreadCount = 0;
				unreadView.setVisibility(View.GONE);
				// 继续执行震动动画
			case MSG_VIBRATE:
				activity.playShakeAnimation();
				break;
			case MSG_WORKFLOW:
				// Scheduled 6 seconds after a composing notice in onReceive.
				activity.onChatReady();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Request codes for GalleryFinal, which hands them back to photoCallback.
	 */
	private final int requestCamera = 1000;
	private final int requestGallery = 1001;

	private GalleryFinal.OnHanlderResultCallback photoCallback = new GalleryFinal.OnHanlderResultCallback() {

		@Override
		public void onHanlderSuccess(int requestCode,
				List<PhotoInfo> resultList) {
			if (resultList != null) {
				// Only the first photo is used; it is moved into the images cache under a new UUID
				// name and sent as a face_image tag, and a failed move is only logged.
				String photoPath = resultList.get(0).getPhotoPath();

				String tag = UuidUtils.getUUID() + ".jpg";
				File imageFile = new File(AppCacheUtils
						.getPathByFolderType(AppCacheUtils.FolderType.images), tag);
				try {
					FileUtils.moveFile(photoPath, imageFile.getPath());
					tag = String.format(faceTagFormat, tag);
					chatHelper.sendImage(tag, MessageType.face_image.getType(),
							null, null);
				} catch (IOException e) {
					LogUtils.e(e);
				}
			}
		}

		@Override
		public void onHanlderFailure(int requestCode, String errorMsg) {
			Toast.makeText(BaseChatActivity.this, errorMsg,
					Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * 清除消息执行类
	 * 
	 */
	private class ClearHistoryTask implements Runnable {
		public void run() {
			MessageDao dao = new MessageDao(BeemApplication.getContext()
					.getHelper());
			// The delete runs on the thread pool; afterwards historyPage is reset and the list is
			// cleared on the UI thread.
			dao.cleanHistoryMessage(jid);

			historyPage = 0L;
			handler.sendEmptyMessage(MessageHandler.MSG_CHAT_CLEAR);
		}
	}

	/**
	 * 发送消息执行类
	 * 
	 */
	private class SendMessageTask implements Runnable {
		private ChatMessage message;

		public SendMessageTask(ChatMessage message) {
			this.message = message;
		}

		public void run() {
			// Storing comes before advanceHistoryPage, so the next page read counts this row.
			storeMessage(message);

			advanceHistoryPage();
		}
	}

	/**
	 * 加载历史记录执行类
	 * 
	 */
	private class LoadHistoryTask implements Runnable {
		public void run() {
			MessageDao dao = new MessageDao(BeemApplication.getContext()
					.getHelper());
			// Reads the page at historyPage and then moves one page further, even when nothing
			// came back.
			List<MessageTable> messages = dao.getHistoryMessage(jid,
					historyPage, pageSize, pageOffset);
			++historyPage;

			if (messages != null && messages.size() > 0) {
				android.os.Message msg = handler.obtainMessage();
				msg.what = MessageHandler.MSG_ONLOAD_HISTORY;
				msg.obj = messages;
				handler.sendMessage(msg);
			} else {
				handler.sendEmptyMessage(MessageHandler.MSG_REFRESH_FINISH);
			}
		}
	}

	/**
	 * 输入框事件监听
	 * 
	 */
	private class InputWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence content, int start,
				int before, int count) {
			// An empty input shows the voice icon on the shared box, any text shows the send icon.
			if (content.length() == 0) {
				voiceOrSendBox
						.setButtonDrawable(R.drawable.btn_voice_selector1);
			} else {
				voiceOrSendBox.setButtonDrawable(R.drawable.btn_send_selector);
			}

			if (getChatType().equals(ChatHelper.CHAT_TYPE.SINGLE_CHAT))
				sendComposingNotice();
			else {
				// 输入@时选择群成员
				if (content.length() > 0 && before == 0
						&& String.valueOf(content.charAt(content.length() - 1))
								.equals("@") && chatHelper != null) {
					GroupMemberList members = chatHelper
							.getmMultiUserChatManager().getGroupMember(jid);
					AssignListActitity.startAssignListActitityForResult(
							BaseChatActivity.this, requestAssign,
							members.getMembers());
				}
			}
		}
	}

	private class StopTransferListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The adapter's transfer is closed first, then the draft is saved and the screen
			// finished.
			messageAdapter.closeProtocol();
			finishChat();
		}

	}

	/**
	 * 表情、功能页面切换监听
	 * 
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		private PageIndicator indicator;
		private ViewPager pager;

		public PageChangeListener(PageIndicator indicator,
				ViewPager pager) {
			this.indicator = indicator;
			this.pager = pager;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// A state other than 0 (idle) means the pager is being dragged or is settling, so its
			// parents are asked not to take the swipe.
			pager.requestDisallowInterceptTouchEvent(state != 0);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			indicator.setCurrentItem(position);
		}
	}

	private class RoamingSyncTask implements Runnable {

		@Override
		public void run() {
			try {
				// Requests 7 days of history when today's roaming is not recorded yet, otherwise 1
				// day; a missing token is fetched and saved first.
				String token = (String) AppInitializer.getPrefsHelper().getPref(
						"token");
				String roamingDate = RoamingMessageStore.getInstance()
						.getRoamingDate(jid);
				String today = DateFormatUtils.format(System.currentTimeMillis(),
						DateFormatEnum.ymd);

				// 当天的漫游记录没有拉取，则拉取七天的数据
				int days = (TextUtils.isEmpty(roamingDate) || !roamingDate.equals(today)) ? 7 : 1;
				if (TextUtils.isEmpty(token)) {
					ChatConnection.getInstance().sendToken();
					SettingModel tokenMsg = ChatConnection.getInstance()
							.recv();
					// Any reply E other than 4097 ends the sync without storing anything.
					if (tokenMsg.getE() != 4097)
						return;

					JSONObject reqMsg = JSON.parseObject(tokenMsg.getD());
					token = reqMsg.getString("t");

					AppInitializer.getPrefsHelper().savePref("token", token);
				}

				// 2002 when the jid contains the host name, otherwise 2001, matching the cases
				// saveRoamingMessages handles.
				int action = jid.contains(UuidUtils.getHostname()) ? 2002 : 2001;
				ChatConnection.getInstance()
						.sendMsg(token, jid, days, action);

				SettingModel msg = ChatConnection.getInstance().recv();
				if (msg.getE() == 4097) {
					int count = saveRoamingMessages(msg);

					refreshHistory(count);
				} else if (msg.getE() == 16388) {
					/* token过期、重新获取 */
					AppInitializer.getPrefsHelper().savePref("token", null);

					// With the token cleared, this call runs the empty-token branch and fetches a
					// new one; its finally block also destroys the connection.
					run();
				}
			} catch (Exception e) {
				LogUtils.e(e);
			} finally {
				// Runs on every exit path, including the early return and any exception, which is
				// only logged.
				ChatConnection.getInstance().destroy();
			}
		}
	}
}
