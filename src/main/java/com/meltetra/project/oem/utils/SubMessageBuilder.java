/*
 * Splits a ChatMessage into SubMessage parts for display. A file node gives one file part. Without
 * one, a voice path gives one voice part, otherwise a video path gives one video part, and only
 * when neither is set is the body split into text and face parts. Messages of type 300 have each
 * of their non-file parts marked as read.
 */
package com.meltetra.project.oem.utils;

import com.meltetra.project.oem.ChatMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.util.FileNode;

public class SubMessageBuilder {
	
	/**
	 * 解析biz文本，获取表情以及文件信息 Smack历史原因，一个消息可能有多个部分，<br>
	 * 比如 文件节点，表情节点，文字节点。<br>
	 * 里面每一个节点 都是单独保存bean类 <br>
	 * 本方法解析后的是整体的数据bean<br>
	 * 
	 * @param cm
	 * @return
	 */
	public static List<SubMessage> Trans2SubMessage(ChatMessage cm) {
		List<SubMessage> list = new ArrayList<SubMessage>();
		
		FileNode fileNode = cm.GetFileNode();
		
		if (fileNode == null) { //非文件文本消息
			String voicePath = cm.getAndroidvoice();
			
			if (voicePath == null || voicePath.equalsIgnoreCase("")) {
				String videoPath = cm.getAndroidvideo();
				
				if (videoPath == null || videoPath.equalsIgnoreCase("")) {
					String body = cm.getBody();
					
					Pattern	pattern = Pattern.compile("<i@.+?>");  
					String	bodys[] = pattern.split(body);  
					Matcher matcher = pattern.matcher(body);  
					
					int faceCount = 0; // 一共有多少个表情标记
					
					List<String> faces = new ArrayList<String>();
					
					while (matcher.find()) {
						faces.add(matcher.group().split("@")[1].split("\\>")[0]);
					}
					
					faceCount	= faces.size();
					
					SubMessage message;
					SubMessage faceMessage;
					int        bodyCount = bodys.length; // 原文根据标签分隔开
					
					for (int i = 0; i < bodyCount; i++) {
						message = new SubMessage();
						
						if (cm.getType() == 300) {
							message.isReaded = 1;
						}
						
						message.msgType	= MessageType.text.getType();
						message.text	= bodys[i];
						
						list.add(message);
						
						if (i < faceCount) {
							faceMessage = new SubMessage();
							
							if (cm.getType() == 300) {
								faceMessage.isReaded = 1;
							}
							
							faceMessage.msgType	= MessageType.face_image.getType();
							faceMessage.content	= faces.get(i);
							faceMessage.status	= 0;
							
							list.add(faceMessage);
						}
						
						// These overrides change a part that is already in the list. If the
						// message has a location, every text part becomes a location part, and a
						// piece equal to "^SOS" becomes an SOS part.
						if (cm.getLocation() != null) {
							message.msgType = MessageType.location.getType();
						}
						
						if (message.text != null && message.text.equals("^SOS")) {
							message.msgType = MessageType.sos.getType();
						}
					}
					
					// Faces left over after the last text piece, such as two tags at the very end,
					// are added here.
					for (int i = bodyCount; i < faceCount; i++) { //剩余表情，以防body不够
						faceMessage = new SubMessage();
						
						if (cm.getType() == 300) {
							faceMessage.isReaded = 1;
						}
						
						faceMessage.msgType	= MessageType.face_image.getType();
						faceMessage.content	= faces.get(i);
						faceMessage.status	= 0;
						
						list.add(faceMessage);
					}
				} else {
					SubMessage subMessage = new SubMessage();
					
					if(cm.getType() == 300) {
						subMessage.isReaded = 1;
					}
					
					subMessage.msgType	= MessageType.video.getType();
					subMessage.content	= videoPath;
					subMessage.duration	= 0;
					
					list.add(subMessage);
				}
			} else {
				SubMessage subMessage = new SubMessage();
				
				if(cm.getType() == 300) {
					subMessage.isReaded = 1;
				}
				
				subMessage.msgType = MessageType.voice.getType();
				
				String[] voicePathParts = voicePath.split("/");
				
				// Only the file name after the last "/" is stored, not the full voice path.
				subMessage.content	= voicePathParts[voicePathParts.length - 1];
				subMessage.duration	= 0;
				
				list.add(subMessage);
			}
		} else { //文件
			SubMessage subMessage = new SubMessage();
			
			// File parts copy the node's server directory, local path and sizes along with the
			// sender, but are never marked as read.
			subMessage.msgType		= MessageType.file.getType();
			subMessage.content		= fileNode.getFileName();
			
			subMessage.duration		= 0;
			subMessage.protocol		= fileNode.getOfflinefileType();
			subMessage.fileNodeId	= fileNode.getmFileNodeID();
			subMessage.totalSize	= fileNode.getFileSize();
			subMessage.serverDir	= fileNode.getServerDir();
			subMessage.fileName		= fileNode.getFileName();
			subMessage.localPath	= fileNode.getLocalfullpath();
			subMessage.senderJid	= cm.getSenderJID();
			
			list.add(subMessage);
		}
		
		return list;
	}
}
