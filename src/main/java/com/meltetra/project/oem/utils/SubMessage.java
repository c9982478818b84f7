package com.meltetra.project.oem.utils;

/**
 * One part of a chat message (a run of text, a face, a voice note, a file), as SubMessageBuilder
 * splits it. msgType holds a MessageType code; direction is 0 for sent and 1 for received.
 */
public class SubMessage {
	/**
	 * Plain public fields; any left unset keep Java defaults: 0, or null for strings.
	 */
	public int msgType;
	public String text;
	public String content;
	public int contentSize;
	public int isReaded;
	public int status;
	public int duration;
	public String protocol;
	public String fileNodeId;
	public long totalSize;
	public String serverDir;
	public String fileName;
	public String localPath;
	public String senderJid;
	public int direction;
	public int transferState;
}
