/*
 * Binds one chat-list row to a stored message and runs the transfers behind it. The adapter builds
 * a holder over a row view, then calls fileLayoutInit for file messages, or nonFileLayoutInit
 * (directly or through fillImageText or fillSOS) for text, face, voice, video and location
 * messages. File, voice and image transfers run as Volley requests or FTP tasks. Their listeners
 * update a FileStatusModel that the adapter keeps under the table id, and write the model back to
 * the database as a one-element JSON list. After a successful upload they send an XMPP message
 * announcing the file. The adapter's status entry outlives the views, so each bind copies that
 * status into the model and points the entry's status text at this holder's view.
 */
package com.meltetra.project.oem.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.text.Html.TagHandler;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.Response.ProgressListener;
import com.android.volley.error.VolleyError;
import com.android.volley.request.DownloadRequest;
import com.android.volley.request.SimpleMultiPartRequest;
import com.apkfuns.logutils.LogUtils;
import com.ralsaria.framework2.utils.AppCacheUtils;
import com.ralsaria.framework2.utils.AppCacheUtils.FolderType;
import com.meltetra.project.oem.BeemApplication;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.activity.PersonalInfoActivity;
import com.meltetra.project.oem.adapter.ChatMessageAdapter;
import com.meltetra.project.oem.database.MessageDao;
import com.meltetra.project.oem.database.table.MessageTable;
import com.meltetra.project.oem.model.FileStatusModel;
import com.meltetra.project.oem.model.LocationModel;
import com.meltetra.project.oem.model.MessageModel;
import com.meltetra.project.oem.utils.AudioUtils;
import com.meltetra.project.oem.utils.AvatarCache;
import com.meltetra.project.oem.utils.ChatHelper.CHAT_TYPE;
import com.meltetra.project.oem.utils.ClickableLinkMovementMethod;
import com.meltetra.project.oem.utils.FileStatus;
import com.meltetra.project.oem.utils.FileTransferTask;
import com.meltetra.project.oem.utils.FileUtils;
import com.meltetra.project.oem.utils.FtpClient;
import com.meltetra.project.oem.utils.MessageType;
import com.meltetra.project.oem.utils.ProtocolType;
import com.meltetra.project.oem.utils.ServerUrlBuilder;
import com.meltetra.project.oem.utils.UserConfig;
import com.meltetra.project.oem.utils.UuidUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Message.Type;
import org.jivesoftware.smack.packet.MutilMessage;
import org.xml.sax.XMLReader;

import pl.droidsonroids.gif.GifDrawable;

public class MessageItemHolder {
	/**
	 * Views are looked up once in the constructor and kept, so each bind only changes their state.
	 */
	private final TextView fileSizeText, filenameText, fileStatusText, messageTimeText, rightVoiceDuration, leftVoiceDuration, usernameText;
	private final LinearLayout filePart,nonFileLayout;
	private final FrameLayout nonFileContainer;
	private final ImageView sendHeadPhoto,receiveHeadPhoto,voiceMsgPart;
	private TextView locationNameText;
	private TextView locationAddressText;
	private  LinearLayout locationPart;
	private final TextView imageTextPart;
	private final ChatMessageAdapter adapter;
	/**
	 * Seconds followed by a double quote mark: a duration of 12 is shown as 12".
	 */
	private final String voiceDurationFormat = "%d\"";
	/**
	 * Click and start-up handler for file messages the current user sent. It owns one table row
	 * and its parsed model.
	 */
	private class FileSendClickListener implements OnClickListener{
		private MessageTable table;
		private MessageModel model;

		/**
		 * Creating the listener starts the upload right away when the status is send.
		 * fileLayoutInit copies the adapter's live status into the model first, so a row rebound
		 * during a transfer reads sending and does not upload again.
		 */
		public FileSendClickListener(MessageTable table, MessageModel model) {
			super();
			this.table = table;
			this.model = model;
			if (model.getStatus().equals(FileStatus.send.getStatus())) {
				sendFile();
			}
		}

		/**
		 * Only the "http" and "ftp" protocols start anything, and only when adapter.canRequest()
		 * allows it; any other value leaves the message unchanged. A started transfer is
		 * registered with adapter.putProtocol under its ProtocolType, and its completion callback
		 * removes it.
		 */
		private void sendFile(){
			String protocol = model.getProtocol();
			if(protocol.equals("http")){
				if(adapter.canRequest()){
					// The status becomes sending before the request is queued, so a tap during the
					// upload lands in the do-nothing branch of onClick.
					updateFileStatusText(model, FileStatus.sending.getStatus(), table.getId());
					String url = ServerUrlBuilder.getServerFileURL();
					FileUploadListener fileUploadListener = new FileUploadListener(table,model);
					SimpleMultiPartRequest request = new SimpleMultiPartRequest(url,fileUploadListener,fileUploadListener);
					request.setOnProgressListener(fileUploadListener);
					// The multipart field named file carries the local path from the model;
					// FileUploadListener.onResponse reads the server's JSON reply.
					request.addFile("file", model.getFilePath());
					adapter.addRequest(request);
					adapter.putProtocol(ProtocolType.http_upload, request);
				}
			}else if(protocol.equals("ftp")){
				if(adapter.canRequest()){
					FtpUploadTask task = new FtpUploadTask(table, model);
					task.execute();
					adapter.putProtocol(ProtocolType.ftp, task);
				}
			}
		}

		@Override
		public void onClick(View v) {
			// The adapter's status wins over the model's, because transfer callbacks update the
			// adapter entry and a rebind may hold an older model.
			String status = model.getStatus();
			FileStatusModel fileStatusModel = adapter.getFileStatus(table.getId());
			if(fileStatusModel != null){
				status = fileStatusModel.getStatus();
			}
			if(status.equals(FileStatus.send.getStatus())||status.equals(FileStatus.send_failed.getStatus())){
				sendFile();
			}else if(status.equals(FileStatus.sended.getStatus())){
				String totalSize = FileUtils.readableFileSize(model.getTotalSize());
				adapter.startFileActivity(model.getFileName(),totalSize,model.getFilePath(),"");
			}else if(status.equals(FileStatus.sending.getStatus())){
				//do nothing
			}else{
				// Any other status, such as download or downloaded, is handled like a received
				// file.
				handleFileClick(v, table, model);
			}
		}

	}

	/**
	 * Click handler for files from other senders; all the work is in handleFileClick.
	 */
	private class FileDownloadClickListener implements OnClickListener{
		
		private MessageTable table;
		private MessageModel model;
		
		public FileDownloadClickListener(MessageTable table, MessageModel model) {
			this.table = table;
			this.model = model;
		}
		
		@Override
		public void onClick(View v) {
			handleFileClick(v, table, model);
		}
		
	}
	
	/**
	 * Starts or opens a received file, depending on its current status. Only the download,
	 * download_failed and downloaded statuses do anything.
	 */
	private void handleFileClick(View v, MessageTable table, MessageModel model){
		// Names ending in .wddir get a toast instead, with no status lookup and no transfer.
		if(model.getFileName().endsWith(".wddir")){
			Toast.makeText(v.getContext(), R.string.folder_not_support, Toast.LENGTH_SHORT).show();
		}else{
			String status = model.getStatus();
			FileStatusModel fileStatusModel = adapter.getFileStatus(table.getId());
			if(fileStatusModel != null){
				status = fileStatusModel.getStatus();
			}
			if(status.equals(FileStatus.download.getStatus())||status.equals(FileStatus.download_failed.getStatus())){
				String protocol = model.getProtocol();
				if(protocol.equals("http")){
					if(adapter.canRequest()){
						// The target is resolved under the files cache folder through
						// getFileInside. A name that escapes that folder, such as ../x, gives
						// null, and the message is marked download_failed without any request
						// being made.
						File parent = new File(AppCacheUtils.getPathByFolderType(FolderType.files));
						File destFile = getFileInside(parent, model.getContent());
						if(destFile == null){
							updateFileStatusText(model, FileStatus.download_failed.getStatus(), table.getId());
							return;
						}
						// chooseUniqueFilename picks a free name so an existing file is not
						// overwritten. The chosen name replaces both the shown and the stored file
						// name, and its path is kept for opening the file later.
						destFile = FileUtils.chooseUniqueFilename(destFile);
						model.setFiledownedpath(destFile.getPath());
						String currentFileName= destFile.getName();
						filenameText.setText(currentFileName);
						model.setFileName(currentFileName);
						updateFileStatusText(model, FileStatus.downloading.getStatus(), table.getId());
						FileDownloadListener downListener = new FileDownloadListener(table,model);
						// For a received file, model.getFilePath() is the source address of the
						// download; the request writes into destFile.
						DownloadRequest request = new DownloadRequest(model.getFilePath(), destFile.getPath() , downListener, downListener);
						request.setOnProgressListener(downListener);
						adapter.addRequest(request);
						adapter.putProtocol(ProtocolType.http_download, request);
					}
				}else if(protocol.equals("ftp")){
					if(adapter.canRequest()){
						FtpDownloadTask task = new FtpDownloadTask(table, model);
						task.execute();
						adapter.putProtocol(ProtocolType.ftp, task);
					}
				}
			}else if(status.equals(FileStatus.downloaded.getStatus())){
				// A downloaded file opens with its saved local path when a download recorded one,
				// and with an empty path otherwise.
				String totalSize = FileUtils.readableFileSize(model.getTotalSize());
				
				if(model.getFiledownedpath()==null){
					adapter.startFileActivity(model.getFileName(),totalSize,model.getFilePath(),"");					
				}else{					
					adapter.startFileActivity(model.getFileName(),totalSize,model.getFilePath(),model.getFiledownedpath());					
				}
			}
		}
	}
	
	/**
	 * FTP upload of an own file. doInBackground runs uploadFile; onPreExecute and onResult update
	 * the status through the holder, and onResult also saves the message.
	 */
	private class FtpUploadTask extends FileTransferTask{

		public FtpUploadTask(MessageTable table, MessageModel model) {
			super(table, model);
		}

		protected FileStatus uploadFile(Void... params){
			// The adapter's FtpClient is shared, so this transfer's progress listener is set on it
			// before the upload.
			FtpClient ftpClient = adapter.getFtpClient();
			ftpClient.setStreamListener(new FileTransferTask.TransferProgressListener());
			boolean success = ftpClient.uploadFile(messageModel.getFilePath(), messageModel.getContent());
			// The ftp protocol entry is removed whether or not the upload worked.
			MessageItemHolder.this.adapter.removeProtocol(ProtocolType.ftp);
			FileStatus result;
			if(success){
				result = FileStatus.sended;
				// On success, a groupchat MutilMessage carries a file node with the name, the size
				// and the client's remote directory. It is sent under the table's UUID, so
				// receivers can fetch the file over FTP.
				org.jivesoftware.smack.util.FileNode fileNode = new org.jivesoftware.smack.util.FileNode();
				MutilMessage message = new MutilMessage();
				message.setTo(messageTable.getJid());
				message.setType(Message.Type.groupchat);
				fileNode.setFileName(messageModel.getContent());
				fileNode.setFileSize(messageModel.getTotalSize());
				fileNode.setServerDir(ftpClient.getRemotePath());
				message.SetFileNode(fileNode);
				message.setSenderJID(UserConfig.getJid());
				message.setUID(messageTable.getUuid());
				adapter.sendMessage(message);
			}else{
				result = FileStatus.send_failed;
			}
			return result;
		}

		@Override
		protected void displayProgress(String progress) {
			// Progress goes to whichever view the adapter entry points at, which after a rebind is
			// the visible row. The entry exists because onPreExecute created it through
			// updateFileStatusText.
			MessageItemHolder.this.adapter.getFileStatus(messageTable.getId()).getStatusText().setText(progress);
		}

		@Override
		protected void onResult(FileStatus result) {
			// The status is updated before saving, so the stored JSON holds the final status.
			MessageItemHolder.this.updateFileStatusText(messageModel, result.getStatus(), messageTable.getId());
			MessageItemHolder.this.saveMessage(messageTable, messageModel);
		}

		@Override
		protected FileStatus doInBackground(Void... params) {
			return uploadFile(params);
		}

		@Override
		protected void onPreExecute() {
			MessageItemHolder.this.updateFileStatusText(messageModel, FileStatus.sending.getStatus(), messageTable.getId());
		}

		
	}
	
	/**
	 * FTP download of a received file. The local target is resolved when the task is constructed,
	 * before execute, so the shown file name changes at once.
	 */
	private class FtpDownloadTask extends FileTransferTask{
		private String filePath;
		public FtpDownloadTask(MessageTable table, MessageModel model) {
			super(table, model);
			File parent = new File(AppCacheUtils.getPathByFolderType(FolderType.files));
			File destFile = getFileInside(parent, model.getContent());
			// A name that resolves outside the files folder leaves filePath null; downloadFile
			// then reports download_failed without contacting the server.
			if(destFile == null){
				filePath = null;
				return;
			}
			destFile = FileUtils.chooseUniqueFilename(destFile);
			filePath = destFile.getPath();
			messageModel.setFiledownedpath(filePath);
			String filename = destFile.getName();
			messageModel.setFileName(filename);
			filenameText.setText(filename);
		}

		protected FileStatus downloadFile(Void... params){
			if(filePath == null){
				MessageItemHolder.this.adapter.removeProtocol(ProtocolType.ftp);
				return FileStatus.download_failed;
			}
			FtpClient ftpClient = adapter.getFtpClient();
			ftpClient.setStreamListener(new FileTransferTask.TransferProgressListener());
			//download ftp file to local receive directory
			String localFullPath = messageModel.getFilePath() + File.separator + messageModel.getContent();
			boolean success = ftpClient.downLoadFile(filePath,localFullPath);
			// As with the upload, the protocol entry is removed on both outcomes.
			MessageItemHolder.this.adapter.removeProtocol(ProtocolType.ftp);
			FileStatus result;
			if(success){
				result = FileStatus.downloaded;
			}else{
				result = FileStatus.download_failed;
			}
			return result;
		}

		@Override
		protected void displayProgress(String progress) {
			MessageItemHolder.this.adapter.getFileStatus(messageTable.getId()).getStatusText().setText(progress);
		}

		@Override
		protected void onResult(FileStatus result) {
			MessageItemHolder.this.updateFileStatusText(messageModel, result.getStatus(), messageTable.getId());
			MessageItemHolder.this.saveMessage(messageTable, messageModel);
		}

		@Override
		protected FileStatus doInBackground(Void... params) {
			return downloadFile(params);
		}

		@Override
		protected void onPreExecute() {
			MessageItemHolder.this.updateFileStatusText(messageModel, FileStatus.downloading.getStatus(), messageTable.getId());
		}
	}

	/**
	 * Volley callbacks for the HTTP file upload. Both outcomes first remove the http_upload
	 * protocol entry.
	 */
	private class FileUploadListener implements ErrorListener,Listener<String>,ProgressListener{

		private MessageTable table;
		private MessageModel model;

		public FileUploadListener(MessageTable table, MessageModel model) {
			this.table = table;
			this.model = model;
		}
		
		@Override
		public void onResponse(String response) {
			adapter.removeProtocol(ProtocolType.http_upload);
			// The reply is parsed as JSON. Its file field is used both as the offline full path
			// and as the server directory of the announced file node.
			JSONObject jsonObject = JSON.parseObject(response);
			
			updateFileStatusText(model, FileStatus.sended.getStatus(), table.getId());
			// The message is saved as sended before the chat message goes out.
			saveMessage(table, model);
			org.jivesoftware.smack.util.FileNode fileNode = new org.jivesoftware.smack.util.FileNode();
			Message message = new Message();
			message.setTo(table.getJid());
			// HTTP uploads are announced as a one-to-one chat message, while FTP uploads go out as
			// groupchat.
			message.setType(Type.chat);
			fileNode.setFileName(model.getContent());
			fileNode.setOfflineFullPath(jsonObject.getString("file"));
			fileNode.setOfflinefileType(model.getProtocol());
			fileNode.setFileSize(model.getTotalSize());
			fileNode.setServerDir(jsonObject.getString("file"));
			message.SetFileNode(fileNode);
			message.setUID(table.getUuid());
			adapter.sendMessage(message);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			adapter.removeProtocol(ProtocolType.http_upload);
			updateFileStatusText(model, FileStatus.send_failed.getStatus(), table.getId());
			saveMessage(table, model);
		}

		@Override
		public void onProgress(long transferredBytes, long totalSize) {
			// Percent of the reported total: 512 of 2048 bytes gives 25.0. The adapter draws it
			// for this message id.
			float progress = (float)transferredBytes / totalSize * 100;
			adapter.updateProgress(progress, table.getId());
		}
	}
	
	/**
	 * Volley callbacks for the HTTP file download started in handleFileClick. Both outcomes remove
	 * the http_download protocol entry, then update the status and save.
	 */
	private class FileDownloadListener implements ErrorListener,Listener<String>,ProgressListener{

		private MessageTable table;
		private MessageModel model;

		public FileDownloadListener(MessageTable table, MessageModel model) {
			this.table = table;
			this.model = model;
		}
		@Override
		public void onErrorResponse(VolleyError error) {
			adapter.removeProtocol(ProtocolType.http_download);
			updateFileStatusText(model, FileStatus.download_failed.getStatus(), table.getId());
			saveMessage(table, model);
		}

		@Override
		public void onProgress(long transferredBytes, long totalSize) {
			// Percent is taken against the size stored in the model, not the reported total: 300
			// bytes of a 1200-byte file gives 25.0.
			float progress = (float)transferredBytes / model.getTotalSize() * 100;
			adapter.updateProgress(progress, table.getId());
		}

		@Override
		public void onResponse(String response) {
			adapter.removeProtocol(ProtocolType.http_download);
			// The local path was already stored in the model by handleFileClick, so saving here
			// keeps it for opening the file later.
			updateFileStatusText(model, FileStatus.downloaded.getStatus(), table.getId());
			
			saveMessage(table, model);
		}
		
	}

	/**
	 * Volley callbacks for a voice clip upload. On success the clip's name and duration are sent
	 * as a group or single chat message, depending on the adapter's chat type, under the UID of
	 * the note already sent: it is the same note, once its clip is on the server.
	 */
	private class VoiceUploadListener implements ErrorListener,Listener<String>{

		private MessageTable table;
		private MessageModel model;

		public VoiceUploadListener(MessageTable table, MessageModel model) {
			this.table = table;
			this.model = model;
		}

		@Override
		public void onResponse(String response) {
			// The retry listener is cleared, so a tap after success cannot start another upload.
			adapter.getFileStatus(table.getId()).getStatusText().setOnClickListener(null);
			updateFileStatus(model, FileStatus.finish.getStatus(), table.getId());
			saveMessage(table, model);
			//上传成功后转发语音消息
			if(adapter.getChatType() == CHAT_TYPE.GROUP_CHAT){
				MutilMessage multimessage = new MutilMessage();
				multimessage.setType(Type.groupchat);  
				multimessage.setTo(table.getJid());
				multimessage.setMultiAndroidvoice(model.getContent());
				multimessage.setDuration(model.getDuration());
				multimessage.setMsendtype(MessageType.voice.getType());
				multimessage.setSenderJID(UserConfig.getJid());
				multimessage.setUID(table.getUuid());
				adapter.sendMessage(multimessage);
			}else{
				Message message = new Message();
				message.setType(Type.chat);
				message.setTo(table.getJid());
				message.setAndroidvoice(model.getContent());
				message.setDuration(model.getDuration());
				message.setMsendtype(MessageType.voice.getType());
				message.setUID(table.getUuid());
				adapter.sendMessage(message);
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			TextView statusText = adapter.getFileStatus(table.getId()).getStatusText();
			statusText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.audio_error_icon, 0, 0);
			statusText.setOnClickListener( new VoiceRetryClickListener(table,model));
			updateFileStatus(model, FileStatus.failed.getStatus(), table.getId());
			saveMessage(table, model);
		}
	}
	
	/**
	 * Volley callbacks for uploading an own picture that is shown inline. Success announces it by
	 * name; failure switches the row into retry mode.
	 */
	private class ImageUploadListener implements ErrorListener,Listener<String>{

		private MessageTable table;
		private MessageModel model;

		public ImageUploadListener(MessageTable table, MessageModel model) {
			this.table = table;
			this.model = model;
		}

		@Override
		public void onResponse(String response) {
			// Success hides this message's status view entirely.
			adapter.getFileStatus(table.getId()).getStatusText().setVisibility(View.GONE);
			updateFileStatus(model, FileStatus.finish.getStatus(), table.getId());
			saveMessage(table, model);
			//上传成功后转发图片消息
				if(adapter.getChatType() == CHAT_TYPE.GROUP_CHAT){
					// Neither message carries a UID, and only the group message carries the sender
					// JID.
					MutilMessage multimessage = new MutilMessage();
					multimessage.setType(Type.groupchat);  
					multimessage.setTo(table.getJid());
					multimessage.setAndroidpicture(model.getContent());
					multimessage.setSenderJID(UserConfig.getJid());
					adapter.sendMessage(multimessage);
				}else{
					Message message = new Message();
					message.setType(Type.chat);
					message.setTo(table.getJid());
					message.setAndroidpicture(model.getContent());
					adapter.sendMessage(message);
				}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// Failure shows the failed icon and a retry handler on the status view; the failed
			// status set next is what the retry handler checks.
			TextView statusText = adapter.getFileStatus(table.getId()).getStatusText();
			statusText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.downloadfailed, 0, 0);
			statusText.setOnClickListener( new ImageRetryClickListener(table,model));
			updateFileStatus(model, FileStatus.failed.getStatus(), table.getId());
			saveMessage(table, model);
		}
	}

	/**
	 * Completion of an inline image download. The image name is removed from the adapter on both
	 * outcomes, so a later bind can request it again. Success also calls notifyDataSetChanged, so
	 * rows rebind and HtmlImageGetter finds the file on disk.
	 */
	private class ImageDownloadListener implements ErrorListener,Listener<String>{
		private String imageName;
		public ImageDownloadListener(String imageName) {
			this.imageName = imageName;
		}
		@Override
		public void onErrorResponse(VolleyError error) {
			adapter.remove(imageName);
			LogUtils.e(error);
		}

		@Override
		public void onResponse(String response) {
			adapter.remove(imageName);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Finishes a received voice row after its clip downloads. It keeps the same LayoutParams that
	 * nonFileLayoutInit already applied, changes their width and applies them again, so the bubble
	 * resizes once the duration is known.
	 */
	private class AudioDownloadListener implements ErrorListener,Listener<String>{

		private LayoutParams params;
		private String isReaded;

		public AudioDownloadListener(LayoutParams params, String isReaded) {
			this.params = params;
			this.isReaded = isReaded;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			rightVoiceDuration.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.audio_error_icon, 0, 0);
			// The width for a duration of -1 is the same value nonFileLayoutInit uses when the
			// clip's file name cannot be resolved.
			params.width = AudioUtils.durationForWidth(-1);
			nonFileLayout.setLayoutParams(params);
		}

		@Override
		public void onResponse(String response) {
			// The duration is read by AudioUtils from the response string.
			int duration = AudioUtils.getAudioDuration(response);
			params.width = AudioUtils.durationForWidth(duration);
			rightVoiceDuration.setText(String.format(voiceDurationFormat, duration));
			// Any isReaded value other than "2" shows the new-clip icon.
			if(!isReaded.equals("2")){
				rightVoiceDuration.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.audio_new_icon, 0, 0);
			}else{
				rightVoiceDuration.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			nonFileLayout.setLayoutParams(params);
		}
		
	}

	/**
	 * Supplies drawables for the img tags in the HTML. It is also the callback of animated GIFs,
	 * so their frames redraw imageTextPart.
	 */
	private class HtmlImageGetter implements ImageGetter,Drawable.Callback{
		@Override
		public Drawable getDrawable(String source){	
			Drawable result = null;
			// Names like 7.gif are built-in faces. 7.gif maps to the resource name drawable/f7,
			// which is loaded as an animated GIF when the adapter has one and as a plain drawable
			// otherwise.
			if(source.matches("\\d{1,2}.gif")){
				String drawableName = "drawable/f" + source.split("\\.")[0];
				GifDrawable gif = adapter.getGifDrawableByResId(drawableName);
				if(gif ==null){
					result = adapter.getDrawableByResId(drawableName);
				}else{
					result = gif;
					// A loop count of 0 makes GifDrawable loop without end. The bounds add 20
					// pixels to both the intrinsic width and the intrinsic height.
					gif.setLoopCount(0);
					gif.setCallback(this);
					gif.setBounds(0, 0, gif.getIntrinsicWidth()+20, gif.getIntrinsicHeight()+20);
				}
			}else{
				// Any other source is a file in the images cache folder. A name that resolves
				// outside that folder gets the loading_error drawable.
				File imagesDir = new File(AppCacheUtils.getPathByFolderType(FolderType.images));
				File imageFile = getFileInside(imagesDir, source);
				if(imageFile == null){
					result = adapter.getDrawableByResId(R.drawable.loading_error);
					result.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());
				}else if(imageFile.exists()){
					// A .gif that GifDrawable cannot open falls back to Drawable.createFromPath;
					// if that also fails, the error drawable is used.
					if(source.endsWith(".gif")){
						GifDrawable gif = null;
						try{
							gif = new GifDrawable(imageFile);
							gif.setLoopCount(0);
							gif.setCallback(this);
						}catch(IOException e){
						}
						result = gif;
						if(result == null){
							result = Drawable.createFromPath(imageFile.getPath());
						}
					}else{
						result = Drawable.createFromPath(imageFile.getPath());
					}

					if(result==null){
						result = adapter.getDrawableByResId(R.drawable.loading_error);
						result.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());
					}else{
						// Images under 200 pixels wide gain 120 in width, and their height grows
						// by the same ratio: 100x50 becomes 220x110. Wider images are set to 300
						// wide with the aspect kept: 600x400 becomes 300x200.
						int width = result.getIntrinsicWidth();
						int height = result.getIntrinsicHeight();
						if(width < 200){
							result.setBounds(0,0,width+120,height * 120 / width + height);
						}else{
							result.setBounds(0, 0, 300, height * 300 / width);
						}
					}
				}else{
					// A missing file is downloaded into the images folder unless the adapter
					// already holds this name. Meanwhile a loading_wait placeholder is returned,
					// wrapped so its bounds stay at its intrinsic size.
					if(!adapter.contains(source)){
						String url = ServerUrlBuilder.getServerImageURL(source);
						ImageDownloadListener downListener = new ImageDownloadListener(source);
						DownloadRequest request = new DownloadRequest(url, imageFile.getPath(), downListener, downListener);
						adapter.addRequest(request);
					}
					Drawable drawable = adapter.getDrawableByResId(R.drawable.loading_wait);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					result = new ScaledDrawable(drawable);
				}
			}
			return  result;
		}
		@Override
		public void invalidateDrawable(Drawable who) {
			// Each GIF frame change redraws the whole text view, because the drawable lives inside
			// its spans.
			imageTextPart.invalidate();
		}
		@Override
		public void scheduleDrawable(Drawable who, Runnable what, long when) {
			// Frame timing is handed to the text view's message queue; unscheduleDrawable removes
			// it again.
			imageTextPart.postDelayed(what, when);
		}
		@Override
		public void unscheduleDrawable(Drawable who, Runnable what) {
			imageTextPart.removeCallbacks(what);
		}			
	}

	/**
	 * Makes inline photos tappable; built-in faces are left without a click span.
	 */
	private class ImgTagHandler implements TagHandler{
		@Override
		public void handleTag(boolean opening, String tag, Editable output,	XMLReader reader) { 
			if(tag.equalsIgnoreCase("img")){
				int len = output.length();//总长度
				// For an img tag, it reads the ImageSpan on the last character of the output,
				// which is the image just added, and covers that same character with a click span.
				ImageSpan[] images = output.getSpans(len-1, len, ImageSpan.class);
				String imgURL = images[0].getSource();
				if(!imgURL.matches("\\d{1,2}.gif")){					
					output.setSpan(new ImageClickSpan(imgURL), len-1, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

			}
		}
		private class ImageClickSpan extends ClickableSpan {
			private String source;

			public ImageClickSpan(String source) {
				this.source = source;
			}

			@Override
			public void onClick(View widget) {
				// Opens the tapped photo by its source name.
				adapter.startImageActivity(source);
			}
		}
	}

	/**
	 * Retries only while the model is still failed. startImageUpload sets loading at once, so
	 * further taps during a retry do nothing.
	 */
	private class ImageRetryClickListener implements OnClickListener{
		private MessageTable table;
		private MessageModel model;

		public ImageRetryClickListener(MessageTable table, MessageModel model){
			this.table = table;
			this.model = model;
		}

		@Override
		public void onClick(View v) {
			if(model.getStatus().equals(FileStatus.failed.getStatus())){
				startImageUpload(table,model);
			}
		}
	}

	/**
	 * Same guard as the image retry: startVoiceUpload moves the status to loading, so only the
	 * first tap after a failure uploads.
	 */
	private class VoiceRetryClickListener implements OnClickListener{
		private MessageTable table;
		private MessageModel model;

		public VoiceRetryClickListener(MessageTable table, MessageModel model) {
			this.table = table;
			this.model = model;
		}
		@Override
		public void onClick(View v) {
			if(model.getStatus().equals(FileStatus.failed.getStatus())){
				startVoiceUpload(table,model);
			}
		}
	}
	
	/**
	 * Opens the profile of the JID given at construction.
	 */
	private class PersonalInfoClickListener implements OnClickListener{
		private String jid;
		public PersonalInfoClickListener(String jid) {
			this.jid = jid;
		}
		@Override
		public void onClick(View v) {
			PersonalInfoActivity.startPersonalInfoActivity(v.getContext(), jid);
		}
	}

	/**
	 * Wraps another drawable in a BitmapDrawable with no bitmap. The bounds are fixed to the
	 * wrapped drawable's intrinsic size and draw is forwarded to it, so the placeholder is laid
	 * out at that size.
	 */
	private class ScaledDrawable extends BitmapDrawable{
		private Drawable drawable;

		public ScaledDrawable(Drawable d){
			applyDrawable(d);
		}

		private void applyDrawable(Drawable d){
			drawable = d;
			setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}

		@Override
		public void draw(Canvas canvas) {
			drawable.draw(canvas);
		}
	}

	/**
	 * Looks up every row view once. The receive-side avatar is always the current user's, taken
	 * from AvatarCache with a click that opens the profile. The other side's avatar arrives later
	 * through setImage.
	 */
	public MessageItemHolder(ChatMessageAdapter adapter,View parent){
		this.adapter = adapter;
		sendHeadPhoto = (ImageView)parent.findViewById(R.id.send_head_photo);
		usernameText = (TextView)parent.findViewById(R.id.msg_send_username);
		nonFileLayout = (LinearLayout)parent.findViewById(R.id.non_file_ll);
		nonFileContainer = (FrameLayout)parent.findViewById(R.id.non_file_layout);
		leftVoiceDuration = (TextView)parent.findViewById(R.id.left_voice_duration);
		rightVoiceDuration = (TextView)parent.findViewById(R.id.right_voice_duration);
		voiceMsgPart = (ImageView)parent.findViewById(R.id.voice_msg_part);
		imageTextPart = (TextView)parent.findViewById(R.id.image_text_part);
		filePart = (LinearLayout)parent.findViewById(R.id.file_msg_part);
		filenameText = (TextView)parent.findViewById(R.id.filename_text);
		fileSizeText = (TextView)parent.findViewById(R.id.file_size_text);
		fileStatusText = (TextView)parent.findViewById(R.id.file_status_text);
		receiveHeadPhoto = (ImageView)parent.findViewById(R.id.receive_head_photo);
		receiveHeadPhoto.setImageBitmap(AvatarCache.getInstance().getAvatar(UserConfig.getJid()));
		receiveHeadPhoto.setOnClickListener(new PersonalInfoClickListener(UserConfig.getJid()));
		messageTimeText = (TextView)parent.findViewById(R.id.text_message_time);
		locationPart = (LinearLayout)parent.findViewById(R.id.location_part);
		locationNameText = (TextView)parent.findViewById(R.id.tv_name);
		locationAddressText = (TextView)parent.findViewById(R.id.tv_address);
	}

	/**
	 * Voice and video share voiceMsgPart, which holds a clip icon or a video thumbnail. Location
	 * shows its own part, and every other type shows imageTextPart.
	 */
	private void setPartVisibility(int msgType){
		if(msgType == MessageType.voice.getType()||msgType == MessageType.video.getType()){
			imageTextPart.setVisibility(View.GONE);
			locationPart.setVisibility(View.GONE);
			voiceMsgPart.setVisibility(View.VISIBLE);
		}else if(msgType == MessageType.location.getType()){
			locationPart.setVisibility(View.VISIBLE);
			voiceMsgPart.setVisibility(View.GONE);
			imageTextPart.setVisibility(View.GONE);
		}else{
			voiceMsgPart.setVisibility(View.GONE);
			locationPart.setVisibility(View.GONE);
			imageTextPart.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns parent/name only when its canonical path lies inside the parent's canonical path;
	 * otherwise, and on IOException, it returns null. The separator is appended so a sibling such
	 * as /cache/files2/a is not taken as inside /cache/files. A name like ../x resolves to
	 * /cache/x and is refused.
	 */
	private static File getFileInside(File parent, String name){
		File file = new File(parent, name);
		try{
			String parentPath = parent.getCanonicalPath();
			if(!parentPath.endsWith(File.separator)){
				parentPath = parentPath + File.separator;
			}
			if(!file.getCanonicalPath().startsWith(parentPath)){
				return null;
			}
		}catch(IOException e){
			return null;
		}
		return file;
	}

	/**
	 * Incoming messages show sendHeadPhoto, the peer set by setImage; own messages show
	 * receiveHeadPhoto. INVISIBLE, unlike GONE, keeps the hidden avatar's layout space.
	 */
	private void setAvatarSide(boolean isReceiver){
		sendHeadPhoto.setVisibility(isReceiver?View.VISIBLE:View.INVISIBLE);
		receiveHeadPhoto.setVisibility(isReceiver?View.INVISIBLE:View.VISIBLE);
	}
	
	/**
	 * Rewrites the row's content as a JSON array holding only this model, replacing whatever
	 * content the row had, then updates the row through a new MessageDao.
	 */
	private void saveMessage(MessageTable table, MessageModel model) {
		List<MessageModel> msglist = new ArrayList<MessageModel>();
		msglist.add(model);
		table.setContent(JSON.toJSONString(msglist));
		MessageDao dao = new MessageDao(BeemApplication.getContext().getHelper());
		dao.updateEntity(table);
	}

	/**
	 * Status path for voice and image messages. A new entry points at leftVoiceDuration and stores
	 * the content as its file name. No text is written, so that view keeps its duration text or
	 * icon.
	 */
	private void updateFileStatus(MessageModel model, String status, int id){
		FileStatusModel fileStatusModel = adapter.getFileStatus(id);
		if(fileStatusModel == null){
			fileStatusModel = new FileStatusModel();
			fileStatusModel.setStatusText(leftVoiceDuration);
		}
		fileStatusModel.setStatus(status);
		fileStatusModel.setFilename(model.getContent());
		adapter.putFileStatus(id, fileStatusModel);
		model.setStatus(status);
	}

	/**
	 * Status path for file messages. A new entry points at fileStatusText and stores the display
	 * file name, and the status string itself is shown as the text.
	 */
	private void updateFileStatusText(MessageModel model, String status, int id) {
		FileStatusModel fileStatusModel = adapter.getFileStatus(id);
		if(fileStatusModel == null){
			fileStatusModel = new FileStatusModel();
			fileStatusModel.setStatusText(fileStatusText);
		}
		fileStatusModel.setStatus(status);
		fileStatusModel.setFilename(model.getFileName());
		adapter.putFileStatus(id, fileStatusModel);
		model.setStatus(status);
		fileStatusModel.getStatusText().setText(model.getStatus());
	}

	/**
	 * Shows the loading icon, marks the message as loading, then uploads the cached image named by
	 * content. An extra multipart parameter carries the name produced by
	 * UuidUtils.getEncryptImageName.
	 */
	private void startImageUpload(MessageTable table, MessageModel model){
		leftVoiceDuration.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.loading_image1, 0, 0);
		// The loading status also keeps nonFileLayoutInit and the retry listener from starting a
		// second upload.
		updateFileStatus(model, FileStatus.loading.getStatus(), table.getId());
		String imageName = UuidUtils.getEncryptImageName(model.getContent());
		File parent = new File(AppCacheUtils.getPathByFolderType(FolderType.images));
		File destFile = new File(parent, model.getContent());
		String url = ServerUrlBuilder.getServerImageURL();
		ImageUploadListener imageUploadListener = new ImageUploadListener(table, model);
		SimpleMultiPartRequest request = new SimpleMultiPartRequest(url, imageUploadListener, imageUploadListener);
		request.addMultipartParam("wisucuppicture", "utf-8", imageName);
		request.addFile("file", destFile.getPath());
		adapter.addRequest(request);
	}

	/**
	 * Clears any error icon, marks the message as loading, and posts the clip from the audios
	 * cache folder; VoiceUploadListener finishes the work.
	 */
	private void startVoiceUpload(MessageTable table, MessageModel model) {
		leftVoiceDuration.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		updateFileStatus(model, FileStatus.loading.getStatus(), table.getId());
		File parent = new File(AppCacheUtils.getPathByFolderType(FolderType.audios));
		File destFile = new File(parent, model.getContent());
		String serverAudioURL = ServerUrlBuilder.getServerAudioURL();
		VoiceUploadListener voiceUploadListener = new VoiceUploadListener(table, model);
		SimpleMultiPartRequest request = new SimpleMultiPartRequest(serverAudioURL, voiceUploadListener, voiceUploadListener);
		request.addFile("file", destFile.getPath());
		adapter.addRequest(request);
	}

	public LinearLayout getFilePart() {
		return filePart;
	}

	public LinearLayout getLocationPart() {
		return locationPart;
	}
	
	public TextView getRightVoiceDuration() {
		return rightVoiceDuration;
	}
	
	public ImageView getVoiceMsgPart() {
		return voiceMsgPart;
	}
	
	/**
	 * Shows the file card. When the adapter has an entry, it overrides the status and file name,
	 * since a download may have renamed the file. The entry is then pointed at this row's
	 * fileStatusText, so running transfers update the visible row.
	 */
	public void fileLayoutInit(MessageTable table,MessageModel model){
		nonFileLayout.setVisibility(View.GONE);
		filePart.setVisibility(View.VISIBLE);
		filenameText.setText(model.getFileName());
		String totalSize = FileUtils.readableFileSize(model.getTotalSize());
		fileSizeText.setText(totalSize);
		FileStatusModel fileStatusModel = adapter.getFileStatus(table.getId());
		if(fileStatusModel != null){
			model.setStatus(fileStatusModel.getStatus());
			model.setFileName(fileStatusModel.getFilename());
			fileStatusModel.setStatusText(fileStatusText);
		}
		fileStatusText.setText(model.getStatus());
		// Ownership is decided by comparing the table's sender with the current user name. Own
		// files get FileSendClickListener, which may start an upload at once.
		if(table.getSender().equals(UserConfig.getUserName())){
			setAvatarSide(false);
			filePart.setOnClickListener(new FileSendClickListener(table, model));
			filePart.setBackgroundResource(R.drawable.outgoing);
		}else{
			setAvatarSide(true);
			filePart.setOnClickListener(new FileDownloadClickListener(table, model));
			filePart.setBackgroundResource(R.drawable.incoming);
		}
	}

	/**
	 * Closes the markup in content and parses it with the image getter and tag handler above. Any
	 * SOS icon left from an earlier bind is cleared.
	 */
	public void fillImageText(StringBuilder content,MessageModel messageModel,MessageTable message){
		content.append("</body></html>");
		HtmlImageGetter imgGetter = new HtmlImageGetter();
		ImgTagHandler tagHandler = new ImgTagHandler();
		Spanned text = Html.fromHtml(content.toString(), imgGetter, tagHandler);
		imageTextPart.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		imageTextPart.setText(text);
		// The link movement method is what lets taps reach ImageClickSpan.onClick.
		imageTextPart.setMovementMethod(ClickableLinkMovementMethod.getInstance());
		nonFileLayoutInit(message,messageModel);
	}

	public void setImage(Bitmap bitmap,String jid){
		// Sets the avatar shown for incoming messages; tapping it opens the profile for jid.
		sendHeadPhoto.setImageBitmap(bitmap);
		sendHeadPhoto.setOnClickListener(new PersonalInfoClickListener(jid));
	}

	/**
	 * Plain text is HTML-escaped first, so user text cannot add tags, and then newlines become
	 * line breaks. A face image becomes an img tag whose source is the content, escaped too.
	 */
	public void setSingleImageText(MessageModel messageModel,StringBuilder content) {
		if(messageModel.getMsgType()==MessageType.text.getType()){
			String escaped = StringEscapeUtils.escapeHtml4(messageModel.getContent());
			if(escaped!=null){
				content.append(escaped.replace("\n", "<br/>"));
			}			
		}else if(messageModel.getMsgType()==MessageType.face_image.getType()){
			content.append(String.format("<img src=\"%s\" />", StringEscapeUtils.escapeHtml4(messageModel.getContent())));
		}
	}

	public void fillSOS(MessageModel model, MessageTable message){
		// Shows the SOS icon to the left of a fixed text, then lays out the bubble as usual.
		imageTextPart.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sos_icon, 0, 0, 0);
		imageTextPart.setText("窗口抖动");
		nonFileLayoutInit(message,model);
	}

	/**
	 * Lays out the bubble for non-file messages. It hides both duration views, picks the visible
	 * part, then fills it by side and type. Its LayoutParams use END gravity for own messages and
	 * START for others, and they are applied at the end or before each early return.
	 */
	public void nonFileLayoutInit(MessageTable table,MessageModel model){
		nonFileLayout.setVisibility(View.VISIBLE);
		filePart.setVisibility(View.GONE);		
		leftVoiceDuration.setVisibility(View.GONE);
		rightVoiceDuration.setVisibility(View.GONE);
		int msgType = model.getMsgType();
		setPartVisibility(msgType);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if(table.getSender().equals(UserConfig.getUserName())){
			setAvatarSide(false);
			nonFileContainer.setBackgroundResource(R.drawable.outgoing);
			params.gravity = Gravity.END;
			if(msgType == MessageType.voice.getType()){
				leftVoiceDuration.setVisibility(View.VISIBLE);
				voiceMsgPart.setImageResource(R.drawable.send_voice_default);
				voiceMsgPart.setScaleType(ScaleType.FIT_END);
				// When the model has no stored duration, it is read from the cached clip.
				Integer duration = model.getDuration();
				if(duration == null){
					File audio_dir = new File(AppCacheUtils.getPathByFolderType(FolderType.audios));
					File file = new File(audio_dir, model.getContent());
					duration = AudioUtils.getAudioDuration(file.getPath());
				}
				// durationForWidth turns the duration into the bubble width.
				params.width = AudioUtils.durationForWidth(duration);
				leftVoiceDuration.setText(String.format(voiceDurationFormat, duration));
				FileStatusModel fileStatusModel = adapter.getFileStatus(table.getId());
				if(fileStatusModel != null){
					model.setStatus(fileStatusModel.getStatus());
					model.setFileName(fileStatusModel.getFilename());
					fileStatusModel.setStatusText(leftVoiceDuration);
				}
				String status = model.getStatus();
				// start means the clip is not uploaded yet. Binding launches the upload, which
				// sets loading, so the next bind does not repeat it.
				if(status.equals(FileStatus.start.getStatus())){
					startVoiceUpload(table, model);
				}else if(status.equals(FileStatus.failed.getStatus())){
					leftVoiceDuration.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.audio_error_icon, 0, 0);;
					leftVoiceDuration.setOnClickListener(new VoiceRetryClickListener(table,model));
				}
			}else if(msgType == MessageType.video.getType()){
				String videos_dir = AppCacheUtils.getPathByFolderType(FolderType.videos);
				File videoFile = new File(videos_dir,model.getContent());
				// The thumbnail is built from the video file on every bind, on the calling thread.
				Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoFile.getPath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
				voiceMsgPart.setImageBitmap(bitmap);
			}else if(msgType == MessageType.face_image.getType()){
				String content = model.getContent();
				// Built-in faces have nothing to upload, so they skip the status handling.
				if(content.matches("\\d{1,2}.gif")){
					nonFileLayout.setLayoutParams(params);
					return;
				}
				FileStatusModel fileStatusModel = adapter.getFileStatus(table.getId());
				if(fileStatusModel != null){
					model.setStatus(fileStatusModel.getStatus());
					model.setFileName(fileStatusModel.getFilename());
					fileStatusModel.setStatusText(leftVoiceDuration);
				}
				// The status view is cleared because, for images, it shows only an icon.
				leftVoiceDuration.setText("");
				String status = model.getStatus();
				if(status.equals(FileStatus.start.getStatus())){
					leftVoiceDuration.setVisibility(View.VISIBLE);
					startImageUpload(table, model);
				}else if(status.equals(FileStatus.failed.getStatus())){
					leftVoiceDuration.setVisibility(View.VISIBLE);
					leftVoiceDuration.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.downloadfailed, 0, 0);
					leftVoiceDuration.setOnClickListener(new ImageRetryClickListener(table,model));
				}
			}else if(msgType == MessageType.location.getType()){
				// Location content is a JSON LocationModel, and the bubble spans the full width.
				LocationModel locationModel = JSON.parseObject(model.getContent(), LocationModel.class);
				locationNameText.setText(locationModel.getName());
				locationAddressText.setText(locationModel.getAddress());
				params.width = LayoutParams.MATCH_PARENT;
			}
		}else{
			setAvatarSide(true);
			nonFileContainer.setBackgroundResource(R.drawable.incoming);
			params.gravity = Gravity.START;
			if(msgType == MessageType.voice.getType()){
				rightVoiceDuration.setVisibility(View.VISIBLE);
				voiceMsgPart.setImageResource(R.drawable.receive_voice_default);
				voiceMsgPart.setScaleType(ScaleType.FIT_START);
				String isReaded = model.getIsreaded();
				Integer duration = model.getDuration();
				// With no stored duration: a file name that cannot be resolved shows the error
				// icon, a clip not yet cached is downloaded and AudioDownloadListener finishes the
				// layout, and otherwise the duration is read from the file.
				if(duration == null){
					String content = model.getContent();
					String audiosDir = AppCacheUtils.getPathByFolderType(FolderType.audios);
					File file = getFileInside(new File(audiosDir), content);
					if(file == null){
						rightVoiceDuration.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.audio_error_icon, 0, 0);
						params.width = AudioUtils.durationForWidth(-1);
						nonFileLayout.setLayoutParams(params);
						return;
					}
					if(!file.exists()){
						String serverAudioURL = ServerUrlBuilder.getServerAudioURL(content);
						AudioDownloadListener audioDownloadListener = new AudioDownloadListener(params,isReaded);
						DownloadRequest request = new DownloadRequest(serverAudioURL, file.getPath(), audioDownloadListener, audioDownloadListener);
						adapter.addRequest(request);
						nonFileLayout.setLayoutParams(params);
						return;
					}else{
						duration = AudioUtils.getAudioDuration(file.getPath());
					}
				}
				params.width = AudioUtils.durationForWidth(duration);
				rightVoiceDuration.setText(String.format(voiceDurationFormat, duration));
				// Same read marker as AudioDownloadListener: any value other than "2" shows the
				// new-clip icon.
				if(!isReaded.equals("2")){
					rightVoiceDuration.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.audio_new_icon, 0, 0);
				}else{
					rightVoiceDuration.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
			}else if(msgType == MessageType.video.getType()){
				
			}else if(msgType == MessageType.location.getType()){
				LocationModel locationModel = JSON.parseObject(model.getContent(), LocationModel.class);
				locationNameText.setText(locationModel.getName());
				locationAddressText.setText(locationModel.getAddress());
				params.width = LayoutParams.MATCH_PARENT;
			}
		}
		nonFileLayout.setLayoutParams(params);
	}

	/**
	 * The time header is shown only when visible is true; otherwise it is removed from layout.
	 */
	public void setTime(String time,boolean visible){
		if(visible){
			messageTimeText.setVisibility(View.VISIBLE);
			messageTimeText.setText(time);
		}else{
			messageTimeText.setVisibility(View.GONE);
		}
	}

	/**
	 * The user's own name is aligned to the end and other names to the start, matching the bubble
	 * gravity in nonFileLayoutInit.
	 */
	public void setUsername(String username) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if(username.equals(UserConfig.getUserName())){
			params.gravity = Gravity.END;
		}else{
			params.gravity = Gravity.START;
		}
		usernameText.setLayoutParams(params);
		usernameText.setText(username);
		usernameText.setVisibility(View.VISIBLE);
	}
}
