/*
 * Holds one chat message as the app passes it around. A message is built empty for sending, copied
 * out of a Smack Message packet on receipt, or rebuilt from a Parcel when moved between Android
 * components. The Message constructor maps the packet type onto an int code and copies the text,
 * media, group and file fields. It takes the timestamp from a delay extension when one is present.
 * writeToParcel and the private Parcel constructor must handle the same fields in the same order,
 * including the sub-message list and the two optional nodes guarded by 1/0 markers. Fields such as
 * sendType, isComposing, isLeaveGroup and chatListener are not in the parcel stream.
 */
package com.meltetra.project.oem;

import android.os.Parcel;
import android.os.Parcelable;

import com.meltetra.project.oem.utils.ChatHelper;
import com.meltetra.project.oem.utils.SubMessage;
import com.meltetra.project.oem.utils.UuidUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.FileNode;
import org.jivesoftware.smack.util.ReqGroup;

public class ChatMessage implements Parcelable {

	/**
	 * Android uses this creator to rebuild messages; createFromParcel hands off to the private
	 * constructor, which must read back exactly what writeToParcel wrote.
	 */
	public static final Parcelable.Creator<ChatMessage> CREATOR = new Parcelable.Creator<ChatMessage>() {
		public ChatMessage createFromParcel(Parcel in) {
			return new ChatMessage(in);
		}

		public ChatMessage[] newArray(int size) {
			return new ChatMessage[size];
		}
	};
	private String to;

    private String delayTime;
    private String androidPicture;
    /**
     * These start as empty strings here, but the Message constructor can replace them with
     * whatever the packet getters return.
     */
    private String androidVoice="";
    private String androidVideo="";
    private String androidFileUrl="";
    private String androidFileSize="";
    private String successed;
    private String senderJid;
    private String name;
    private String mapLongitude;
    private String mapLatitude;
    private String notify;
    private String isAddNewMember;
    private String isReqJoinRefuse;
    private String inviteGroupName;
    private String noticeType;
    private String delRoomName;
    private Integer duration;
    private String location;
    private String uid;
    private String packetId;
    private String isLeaveGroup;
    /**
     * Stays "0" unless set or copied from a packet; it is not parceled, so a copy rebuilt from a
     * Parcel always reads "0".
     */
    private String isComposing = "0";
    private FileNode fileNode = null;
    private ReqGroup reqGroupNode = null;
	/**
	 * Package-visible and returned live by getSubMsgList, so callers adding to that list change
	 * this message directly.
	 */
	List<SubMessage> subMsgList = new ArrayList<SubMessage>();

	private Date timestamp;
	private int type;
	private String from;
    /**
     * Only set through setSendType; it is 0 by default and after a parcel round trip.
     */
    private int sendType;
	private String body;
	private String subject;
	private String thread;
	/**
	 * Not parceled, so a message rebuilt from a Parcel has no listener until setChatlistener is
	 * called again.
	 */
	private ChatHelper.ChatListener chatListener;
	
	
	/**
	 * Reads fields in the exact order writeToParcel writes them; inserting or moving one field on
	 * either side shifts every later read. The timestamp comes back from epoch milliseconds.
	 */
	private ChatMessage(Parcel in) {
		type = in.readInt();
		to = in.readString();
		body = in.readString();
		subject = in.readString();
		thread = in.readString();
		from = in.readString();
		timestamp = new Date(in.readLong());
		androidPicture = in.readString();
		androidVoice = in.readString();
		androidVideo = in.readString();
		androidFileUrl = in.readString();
		androidFileSize = in.readString();
		successed = in.readString();
		senderJid = in.readString();
		name = in.readString();
		delayTime = in.readString();
		mapLongitude = in.readString();
		mapLatitude = in.readString();
		notify = in.readString();
		isAddNewMember = in.readString();
		isReqJoinRefuse = in.readString();
		inviteGroupName = in.readString();
		noticeType = in.readString();
		delRoomName = in.readString();
		// Read as a value, null included, to match the writeValue in writeToParcel.
		duration = (Integer) in.readValue(Integer.class.getClassLoader());
		location = in.readString();
		uid = in.readString();
		packetId = in.readString();
		
        subMsgList.clear();
        // Sub-message count written by writeToParcel; zero leaves the list empty.
        int len = in.readInt();
        for(int i = 0; i < len; ++i) {
        	SubMessage msg = new SubMessage();
        	msg.msgType = in.readInt();
        	// Type 0 carries only text; any other type carries a content string followed by an int
        	// size. For example, a list with one text part and one part of type 2 is read as 0,
        	// "hi", 2, "path", 512 after the count of 2.
        	if (msg.msgType == 0) {
        		msg.text = in.readString();
        	}
        	else {
        		msg.content = in.readString();
        		msg.contentSize = in.readInt();
        	}
        	subMsgList.add(msg);
		}
        // Marker 1 means five file-node strings follow in this order; 0 leaves fileNode null.
        if(in.readInt() == 1){
        	fileNode = new FileNode();
        	fileNode.setServerDir(in.readString());
        	fileNode.setFileName(in.readString());
        	fileNode.setServerAddr(in.readString());
        	fileNode.setOfflineFullPath(in.readString());
        	fileNode.setmFileNodeID(in.readString());
        }
        // Marker 1 means the group-request node's group name and group jid follow.
        if(in.readInt() == 1){
        	reqGroupNode = new ReqGroup();
        	reqGroupNode.setGroupname(in.readString());
        	reqGroupNode.setGroupjid(in.readString());
        }
	}

	/**
	 * Defaults to type 200, the code the Message constructor also uses for chat packets.
	 */
	public ChatMessage(String to) {
		this(to, 200);
	}
	/**
	 * Gives each new message a fresh uid, the current time and empty-string defaults, so most
	 * getters return "" rather than null; from, duration, location, packetId and isLeaveGroup stay
	 * null.
	 */
	public ChatMessage(String to, int type) {
		uid = UuidUtils.getUUID();
		
        this.to = to;
		this.type = type;
		this.body = "";
		this.subject = "";
		this.thread = "";
		this.from = null;
		this.timestamp = new Date();
		androidPicture = "";
		androidVoice = "";
		androidVideo = "";
		successed="";
		senderJid = "";
		name = "";
		delayTime = "";
		mapLongitude = "";
		mapLatitude = "";
		notify = "";
		isAddNewMember = "0";
		isReqJoinRefuse = "0";
    	inviteGroupName = "";
    	noticeType = "";
    	delRoomName = "";
	}

	/**
	 * Appends with no duplicate check; entries are parceled in insertion order.
	 */
	public void AddSubMessage(SubMessage msg) {
		subMsgList.add(msg);
	}
	
    public FileNode GetFileNode() {
		return fileNode;
	}
    
    /**
     * Stores the given reference itself, unlike the Message constructor, which copies the packet's
     * node.
     */
    public void SetFileNode(FileNode node) {
		this.fileNode = node;
	}

	/**
	 * Runs the one-argument constructor first so every field has its default, then overwrites
	 * fields from the packet. Packet types map to codes: chat 200, groupchat 300, normal 100,
	 * reqjoin 500, notice 600, error 400, confirm 700, and anything else 100.
	 */
	public ChatMessage(Message from) {
		this(from.getTo());
		switch (from.getType()) {
		case chat:
			ChatMessage.this.type = 200;
			break;
		case groupchat:
			ChatMessage.this.type = 300;
			break;
		case normal:
			ChatMessage.this.type = 100;
			break;
		case reqjoin:
			ChatMessage.this.type = 500;
			break;
		case notice:
			ChatMessage.this.type = 600;
			break;
		case error:
			ChatMessage.this.type = 400;
			break;
		case confirm:
			ChatMessage.this.type = 700;
			break;
		default: 
			ChatMessage.this.type = 100;
		}
		ChatMessage.this.from = from.getFrom();
		// Error packets only fill the body, taken from the error text or, when that is null, its
		// condition; every other field keeps its default, including the uid generated by the
		// delegated constructor.
		if (ChatMessage.this.type == 400) {
			XMPPError error = from.getError();
			String errorMessage = error.getMessage();
			if (errorMessage != null){
				ChatMessage.this.body = errorMessage;
			}
			else{
				ChatMessage.this.body = error.getCondition();
			}
		} else {
			// Each packet value is taken as returned, null included, replacing the empty-string
			// defaults.
			ChatMessage.this.body = from.getBody();
			ChatMessage.this.subject = from.getSubject();
			ChatMessage.this.thread = from.getThread();
			ChatMessage.this.androidPicture = from.getAndroidpicture();
			ChatMessage.this.androidVoice = from.getAndroidvoice();
			ChatMessage.this.androidVideo = from.getAndroidvideo();
			ChatMessage.this.androidFileSize = from.getAndroidFilesize();			
			ChatMessage.this.androidFileUrl = from.getAndroidFileurl();
			// Each entry overwrites the field, so only the last one's value remains; an empty
			// collection leaves the default "".
			for (Iterator<Message.Successed> it = from.getsuccesseds().iterator(); it.hasNext();)
			{
				Message.Successed successed = it.next();
				ChatMessage.this.successed = successed.getSuccessed();
			}
			ChatMessage.this.senderJid = from.getSenderJID();
			ChatMessage.this.name = from.getName();
			ChatMessage.this.delayTime = from.getDelaytime();
			ChatMessage.this.mapLongitude = from.getMaplongitude();
			ChatMessage.this.mapLatitude = from.getMapLatitude();
			ChatMessage.this.notify = from.getNotify();
			ChatMessage.this.isAddNewMember = from.getIsaddnewmember();
			ChatMessage.this.isReqJoinRefuse = from.getIsreqjoinrefuse();
	    	ChatMessage.this.inviteGroupName = from.getInvitegroupname();
	    	ChatMessage.this.noticeType = from.getNoticetype();
	    	ChatMessage.this.delRoomName = from.getDelroomname();
	    	ChatMessage.this.duration = from.getDuration();
	    	ChatMessage.this.location= from.getLocation();
			// Replaces the uid generated by the delegated constructor with the packet's own.
			ChatMessage.this.uid= from.getUID();			
			ChatMessage.this.packetId = from.getPacketID();
			
			// Copies the node field by field into a new FileNode, so later changes to the packet's
			// node do not reach this message.
			FileNode nodefile = from.GetFileNode();
            if(nodefile != null){
            	fileNode = new FileNode();
            	fileNode.setFileName(nodefile.getFileName());
            	fileNode.setFileSize(nodefile.getFileSize());
            	fileNode.setServerDir(nodefile.getServerDir());
            	fileNode.setServerAddr(nodefile.getServerAddr());
            	fileNode.setmFileNodeID(nodefile.getmFileNodeID());
            	fileNode.setOfflineFullPath(nodefile.getOfflineFullPath());
            	fileNode.setOfflinefileType(nodefile.getOfflinefileType());
            }
            
            // Copied the same way into a new ReqGroup holding the name and jid.
            ReqGroup m_reqGroupNode = from.getmReqGroupNode();
            if(m_reqGroupNode != null){
            	reqGroupNode = new ReqGroup();
            	reqGroupNode.setGroupname(m_reqGroupNode.getGroupname());
            	reqGroupNode.setGroupjid(m_reqGroupNode.getGroupjid());
            }
            
            ChatMessage.this.isComposing = from.getIscomposing();
		}

		// set the timestamp
		PacketExtension delay = from.getExtension("delay", "urn:xmpp:delay");
		// Uses the stamp of a delay extension in the urn:xmpp:delay namespace when the packet
		// carries one; otherwise the current time replaces the one set by the delegated
		// constructor.
		if (delay instanceof org.jivesoftware.smackx.packet.DelayInfo) {
			org.jivesoftware.smackx.packet.DelayInfo myDelay = (org.jivesoftware.smackx.packet.DelayInfo) delay;
			ChatMessage.this.timestamp = myDelay.getStamp();
		} else {
			ChatMessage.this.timestamp = new Date();
		}
	}

	public int describeContents() {
		return 0;
	}

	public String getAndroidpicture() {
		return androidPicture;
	}

	public String getAndroidvoice() {
		return androidVoice;
	}

	public String getAndroidvideo() {
		return androidVideo;
	}

	public String getBody() { return body; }

	public void setAndroidpicture(String androidpicture) {
		androidPicture = androidpicture;
	}

	public void setAndroidvoice(String androidvoice) {
		androidVoice = androidvoice;
	}

	public void setAndroidvideo(String androidvideo) {
		androidVideo = androidvideo;
	}

	public void setBody(String body) {
		this.body = body;
	}
	public void setThread(String thread) {
		this.thread = thread;
	}

	public Date getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getDelaytime() {
		return delayTime;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getThread() {
		return thread;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void setDelaytime(String delaytime) {
		delayTime = delaytime;
	}

	public String getSuccessed() {
		return successed;
	}

	public void setSuccessed(String successed) {
		this.successed = successed;
	}

	public String getSenderJID() {
		return senderJid;
	}

	public void setSenderJID(String jid) {
		senderJid = jid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMaplongitude() {
		return mapLongitude;
	}

	public void setMaplongitude(String maplongitude) {
		mapLongitude=maplongitude;
	}

	public String getMapLatitude() {
		return mapLatitude;
	}

	public void setMapLatitude(String maplatitude) {
		mapLatitude=maplatitude;
	}

	public String getNotify() {
		return notify;
	}

	public void setNotify(String notify) {
		this.notify = notify;
	}
	public String getIsAddNewMember() {
		return isAddNewMember;
	}
	public void setIsAddNewMember(String isAddNewMember) {
		this.isAddNewMember = isAddNewMember;
	}
	public void setIsreqjoinrefuse(String isreqjoinrefuse)
	{
		this.isReqJoinRefuse = isreqjoinrefuse;
	}
	public String getIsreqjoinrefuse()
	{
		return this.isReqJoinRefuse;
	}
	public void setInvitegroupname(String invitegroupname)
	{
		this.inviteGroupName = invitegroupname;
	}
	public String getInvitegroupname()
	{
		return this.inviteGroupName;
	}
	public void setSubject(String subject)
	{
		this.subject = subject;
	}
	public String getSubject()
	{
		return this.subject;
	}
	public void setNoticetype(String noticetype)
	{
		this.noticeType = noticetype;
	}
	public String getNoticetype()
	{
		return this.noticeType;
	}
	public void setDelroomname(String delroomname)
	{
		this.delRoomName = delroomname;
	}
	public String getDelroomname()
	{
		return this.delRoomName;
	}
	public void setDuration(Integer duration)
	{
		this.duration = duration;
	}
	public Integer getDuration()
	{
		return this.duration;
	}
	public void setLocation(String location)
	{
		this.location = location;
	}
	public String getLocation()
	{
		return this.location;
	}
	public void setmUID(String uid)
	{
		this.uid = uid;
	}
	public String getmUID()
	{
		return this.uid;
	}
	public void setPacketID(String packetId)
	{
		this.packetId = packetId;
	}
	public String getPacketID()
	{
		return this.packetId;
	}
	public void setmAndroidFileurl(String androidFileUrl)
	{
		this.androidFileUrl = androidFileUrl;
	}
	public String getmAndroidFileurl()
	{
		return this.androidFileUrl;
	}
	public void setSendType(int sendType)
	{
		this.sendType = sendType;
	}
	public int getSendType()
	{
		return this.sendType;
	}
	public void setIsleavegroup(String isleavegroup) {
		this.isLeaveGroup = isleavegroup;
	}
	public String getIsleavegroup() {
		return isLeaveGroup;
	}
	public void setChatlistener(ChatHelper.ChatListener chatListener)
	{
		this.chatListener = chatListener;
	}
	public ChatHelper.ChatListener getChatlistener()
	{
		return chatListener;
	}	
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<SubMessage> getSubMsgList() {
		return subMsgList;
	}
	public void setmAndroidFilesize(String androidFileSize) {
		this.androidFileSize = androidFileSize;
	}
	public String getmAndroidFilesize() {
		return androidFileSize;
	}
	public void setmReqGroupNode(ReqGroup mReqGroupNode) {
		this.reqGroupNode = mReqGroupNode;
	}
	public ReqGroup getmReqGroupNode() {
		return reqGroupNode;
	}
	public void setIscomposing(String isComposing) {
		this.isComposing = isComposing;
	}
	public String getIscomposing() {
		return isComposing;
	}
	/**
	 * Field order here defines the parcel layout that the private constructor reads. The timestamp
	 * is written as epoch milliseconds, and the optional parts come last: sub-messages, then the
	 * file node, then the group-request node.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(type);
		parcel.writeString(to);
		parcel.writeString(body);
		parcel.writeString(subject);
		parcel.writeString(thread);
		parcel.writeString(from);
		parcel.writeLong(timestamp.getTime());
		parcel.writeString(androidPicture);
		parcel.writeString(androidVoice);
		parcel.writeString(androidVideo);
		parcel.writeString(androidFileUrl);
		parcel.writeString(androidFileSize);
		parcel.writeString(successed);
		parcel.writeString(senderJid);
		parcel.writeString(name);
		parcel.writeString(delayTime);
		parcel.writeString(mapLongitude);
		parcel.writeString(mapLatitude);
		parcel.writeString(notify);
		parcel.writeString(isAddNewMember);
		parcel.writeString(isReqJoinRefuse);
		parcel.writeString(inviteGroupName);
		parcel.writeString(noticeType);
		parcel.writeString(delRoomName);
		// Written as a value, so a message without a duration (null) parcels too.
		parcel.writeValue(duration);
		parcel.writeString(location);
		parcel.writeString(uid);
		parcel.writeString(packetId);
		
		
		// The count goes first so the reader knows how many entries follow; the loop is skipped
		// for an empty list.
		int len = subMsgList.size();
		parcel.writeInt(len);
		if (len > 0) {
			for(int i = 0; i < len; ++i) {
				SubMessage msg = subMsgList.get(i);
				parcel.writeInt(msg.msgType);
				// Same split as the reader: type 0 writes only the text, any other type writes the
				// content string and then its int size.
				if (msg.msgType == 0){
					parcel.writeString(msg.text);
				}else {
					parcel.writeString(msg.content);
					parcel.writeInt(msg.contentSize); 
				}
			}
		}
		// The 1/0 marker tells the reader whether file-node strings follow; only these five node
		// fields go into the parcel, in the order the reader expects.
		if (fileNode != null){
			parcel.writeInt(1);
			parcel.writeString(fileNode.getServerDir());
			parcel.writeString(fileNode.getFileName());
			parcel.writeString(fileNode.getServerAddr());
			parcel.writeString(fileNode.getOfflineFullPath());
			parcel.writeString(fileNode.getmFileNodeID());
		}else{
			parcel.writeInt(0);
		}
		// Same marker scheme for the group-request node, followed by its name and jid.
		parcel.writeInt(reqGroupNode != null ? 1 : 0);
		if (reqGroupNode != null){
			parcel.writeString(reqGroupNode.getGroupname());
			parcel.writeString(reqGroupNode.getGroupjid());
		}
		}

}
