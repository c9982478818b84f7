/*
 * Turns chat messages into a JSON array of MessageModel items, and turns such an array back into a
 * one-line preview. One getJSONArray works from a parsed ChatMessage and its sub-message list. The
 * other works from raw message text and a numeric type code. Both rewrite http file paths so that
 * their host matches UserConfig.getHost(). transform reads an array produced by either one and
 * maps each item to a short label or its text.
 */
package com.meltetra.project.oem.utils;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.meltetra.project.oem.ChatMessage;
import com.meltetra.project.oem.model.MessageModel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.util.FileNode;

public class MessageConverter {
	
	/**
	 * Returns the first run of word characters joined by dots, such as a host name, or null when
	 * there is none. Because the look-behind has an empty alternative, the match can start
	 * anywhere.
	 */
	private static String extractDomain(String url) {
        String patternStr = "(?<=//|)((\\w)+\\.)+\\w+";
        String domain = null;
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(url);
        
        if(matcher.find())
            domain = matcher.group();
        
        return domain;
    }
	
	/**
	 * 将ChatMessage中解析过的数据，转换为二级JSon结构<br>
	 */
	public static String getJSONArray(ChatMessage cm) {
		List<MessageModel> models = new ArrayList<MessageModel>();
		
		FileNode fileNode = cm.GetFileNode();
		
		// With no file node, each sub-message becomes one item. Text wins over content, and
		// sub-messages that have neither are skipped.
		if(fileNode == null) { //非文件文本消息，语音
			List<SubMessage> list = cm.getSubMsgList();
			
			for(SubMessage subMessage : list) {
				MessageModel model = new MessageModel();
				
				model.setMsgType(subMessage.msgType);
				
				String text			= subMessage.text;
				String contentPath	= subMessage.content;
				
				if(!TextUtils.isEmpty(text)) {
					model.setContent(text);
					models.add(model);
				
					continue;
				}
				
				if(!TextUtils.isEmpty(contentPath)) {
					// Only voice items carry the message's duration; other content items get just
					// the path and the start status.
					if(model.getMsgType() == MessageType.voice.getType()) { //语音
						model.setDuration(cm.getDuration());
					}
					
					model.setContent(contentPath);
					model.setStatus(FileStatus.start.getStatus());
					models.add(model);
				}
			}
		} else { //文件
			String protocol = fileNode.getOfflinefileType();
			
			MessageModel model = new MessageModel();
			
			model.setMsgType(MessageType.file.getType());
			
			model.setContent(fileNode.getFileName()); //文件名
			
			model.setFileName(fileNode.getFileName());
			model.setTotalSize(fileNode.getFileSize());
			model.setProtocol(protocol);
			
			String localPath = fileNode.getLocalfullpath();
			
			// Without a local path the item points at the server copy with download status;
			// otherwise it points at the local copy with send status.
			if(TextUtils.isEmpty(localPath)) {
				model.setStatus(FileStatus.download.getStatus());
				
				String serverPath = fileNode.getServerDir();
				
				if(protocol.equals("http")) {
					String extractDomain = extractDomain(serverPath);
					
					if(!TextUtils.isEmpty(extractDomain) && !extractDomain.equals(UserConfig.getHost())) {
						// replace swaps every occurrence of the old host in the path, not just the
						// first.
						serverPath = serverPath.replace(extractDomain, UserConfig.getHost());
					}
				}
				
				model.setFilePath(serverPath);
			} else {
				model.setStatus(FileStatus.send.getStatus());
				model.setFilePath(localPath);
			}
			
			models.add(model);
		}
		
		return JSON.toJSONString(models);
	}
	
	/**
	 * 按消息类型将原始消息转换为JSON数组，没有可转换的内容时返回null
	 * 
	 * @param message
	 * @param type
	 * @return
	 */
	public static String getJSONArray(String message, int type) {
		message = StringEscapeUtils.unescapeXml(message);
		
		List<MessageModel> models = new ArrayList<MessageModel>();
		
		MessageModel model;
		
		switch(type) {
			case 1:
			case 2: {
				Pattern pattern = Pattern.compile("<i@.+?>");  
				String  bodys[] = pattern.split(message);  
				Matcher matcher = pattern.matcher(message);  
				
				int faceCount = 0; // 一共有多少个表情标记
				
				List<String> faces = new ArrayList<String>();
				
				while(matcher.find()) {
					String group		= matcher.group(); // <i@00.gif>
					// Drops the three-character "<i@" prefix and the closing ">".
					String faceSrcName	= group.substring(3, group.length() - 1); // 00.gif
					
					faces.add(faceSrcName);
				}
				
				faceCount	= faces.size();
				
				int bodyCount = bodys.length; // 原文根据标签分隔开
				
				for(int i = 0; i < bodyCount; i++) {
					String text = bodys[i];
					
					if(!TextUtils.isEmpty(text)) {
						model	= new MessageModel();
					
						model.setContent(text);
						model.setMsgType(MessageType.text.getType());
						
						models.add(model);
					}
					
					if(i < faceCount) {
						model	= new MessageModel();
						
						model.setContent(faces.get(i));
						model.setMsgType(MessageType.face_image.getType());
						model.setStatus(FileStatus.finish.getStatus());
						
						models.add(model);
					}
				}
				
				for(int i = bodyCount; i < faceCount; i++) { //剩余表情，以防body不够
					model	= new MessageModel();
					
					model.setContent(faces.get(i));
					model.setMsgType(MessageType.face_image.getType());
					model.setStatus(FileStatus.finish.getStatus());
					
					models.add(model);
				}
				
				break;
			}
			
			case 3: //录音
				model	= new MessageModel();
				
				model.setContent(message);
				model.setMsgType(MessageType.voice.getType());
				model.setStatus(FileStatus.finish.getStatus());
				
				models.add(model);
				
				break;
			case 5: //窗口振动
				model	= new MessageModel();
				
				model.setContent(message);
				model.setMsgType(MessageType.sos.getType());
				
				models.add(model);
				
				break;
			case 8: //定位
				model	= new MessageModel();
				
				model.setContent(message);
				model.setMsgType(MessageType.location.getType());
				
				models.add(model);
				
				break;
			case 9: { // File
				if (!message.contains("*")) {
					break;
				}
				
				// Fields are separated by "*", with protocol, server path, file name and size at
				// positions 1 to 4. Input with fewer fields adds no item and so returns null.
				String[] split		= message.split("\\*");
				
				if (split.length < 5) {
					break;
				}
				
				String   protocol	= split[1];
				String   serverPath	= split[2];
				String   fileName	= split[3];
				String   fileSize	= split[4];
				
				if(protocol.equals("http")) {
					String extractDomain = extractDomain(serverPath);
					
					if(!TextUtils.isEmpty(extractDomain) && !extractDomain.equals(UserConfig.getHost())) {
						serverPath = serverPath.replace(extractDomain, UserConfig.getHost());
					}
				}
				
				long totalSize	= 0L;
				
				// A size made only of digits is read as a byte count; any other text is passed to
				// FileUtils.getFileSize.
				if(StringUtils.isNumeric(fileSize)) {
					totalSize	= Long.parseLong(fileSize);
				} else {
					totalSize	= FileUtils.getFileSize(fileSize);
				}
				
				model	= new MessageModel();
				
				model.setMsgType(MessageType.file.getType());
				model.setContent(fileName);
				
				model.setFileName(fileName);
				model.setTotalSize(totalSize);
				
				model.setProtocol(protocol);
				model.setStatus(FileStatus.download.getStatus());
				
				model.setFilePath(serverPath);
				
				models.add(model);
				
				break;
			}
			
			default:
				
				break;
		}
		
		// Unknown type codes, and file text without enough fields, both end here with null instead
		// of an empty array.
		if(models.isEmpty()) {
			return null;
		}
		
		return JSON.toJSONString(models);
	}
	
	public static String transform(String array) {
		List<MessageModel> parseArray = JSON.parseArray(array, MessageModel.class);
		
		StringBuilder builder	= new StringBuilder();
		
		int msgType = -1;
		
		// Each item adds a label or text in array order; types without a branch below add nothing
		// to the preview.
		for(MessageModel model : parseArray) {
			msgType = model.getMsgType();
			
			if(model.getMsgType() == MessageType.file.getType()) {
				builder.append("[文件]");
				
				continue;
			}
			
			if(msgType == MessageType.voice.getType()) {
				builder.append("[语音]");
				
				continue;
			}
			
			if(msgType == MessageType.video.getType()) {
				builder.append("[视频]");
				
				continue;
			}
			
			if(msgType == MessageType.location.getType()) {
				builder.append("[位置]");
				
				continue;
			}
			
			if(msgType == MessageType.sos.getType()) {
				builder.append("窗口抖动");
				
				continue;
			}
			
			if(msgType == MessageType.text.getType()) {
				if(model.getContent() != null) {
					// Newlines become spaces so the preview stays on one line.
					builder.append(model.getContent().replace("\n", " "));
				}
				
				continue;
			}
			
			if(msgType == MessageType.face_image.getType()) {
				// Content such as "7.gif" or "12.gif" counts as a face; any other face_image
				// content is shown as a picture.
				if(model.getContent().matches("\\d{1,2}.gif")) {
					builder.append("[表情]");
				} else {
					builder.append("[图片]");
				}
				
				continue;
			}
		}
		
		return builder.toString();
	}
}
