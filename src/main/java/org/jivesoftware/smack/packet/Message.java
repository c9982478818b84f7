/*
 * Holds a message stanza's standard parts together with custom single fields, a file node and a
 * join-group request. toXML writes all of them, and setField restores them one child element at a
 * time as PacketReader.parseMessage reads them. Bodies, subjects and "successed" entries are lists
 * with at most one entry per language, where a null or empty language resolves to the message's
 * language or the default. equals and hashCode compare the serialized form.
 */
package org.jivesoftware.smack.packet;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.FileNode;
import org.jivesoftware.smack.util.ReqGroup;

/**
 * Message stanza with the company's own fields. Bodies, subjects and "successed" entries may carry a
 * language; the other fields are single values. The custom fields go on the wire as the attributes
 * SenderJID, UID, successed, name and as one child element each, named as in MutilMessage where it
 * writes the field (picture, voice, duration, location, offlinedir, roomofflinefilename,
 * offlinefilesize) and after the member otherwise (README, "XMPP additions").
 */
public class Message extends Packet {

	/**
	 * normal is never written and is what fromString returns for a missing type, so it
	 * round-trips.
	 */
	protected Type type = Type.normal;
	private String thread;
	private String language;
	private final List<Body> bodies = new ArrayList<Body>();
	private final List<Subject> subjects = new ArrayList<Subject>();
	private final List<Successed> successeds = new ArrayList<Successed>();

	private String uid;
	private String senderJid;
	private String name;
	/**
	 * Defaults of "" or "0" (and 0 for msendtype) are dropped by field() or element(), so unset
	 * fields don't go on the wire.
	 */
	private String androidPicture = "";
	private String androidVoice = "";
	private String androidVideo = "";
	private String androidFilesize = "";
	private String androidFileurl = "";
	/**
	 * Null means no duration element.
	 */
	private Integer duration;
	private String mapLongitude = "";
	private String mapLatitude = "";
	private String location;
	private int msendtype;
	private String isComposing = "0";
	private String isReqJoinRefuse = "0";
	private String isLeaveGroup;
	private String notify = "";
	private String isAddNewMember = "0";
	private String inviteGroupName = "";
	private String noticeType = "";
	private String delRoomName = "";
	private String delayTime = "";
	private FileNode fileNode;
	private ReqGroup reqGroupNode;

	public Message() {
	}

	public Message(String to) {
		setTo(to);
	}

	public Message(String to, Type type) {
		setTo(to);
		setType(type);
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		if (type == null) {
			throw new IllegalArgumentException("Type cannot be null.");
		}
		this.type = type;
	}

	public String getThread() {
		return thread;
	}

	public void setThread(String thread) {
		this.thread = thread;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * For a message in "en": lang(null) and lang("") give "en", and lang("fr") gives "fr"; without
	 * a message language, Packet's default is used.
	 */
	private String lang(String language) {
		if (language == null || language.length() == 0) {
			language = this.language != null ? this.language : getDefaultLanguage();
		}
		return language;
	}

	/**
	 * The language must be non-null; add and remove keep at most one match per language.
	 */
	private static <T extends Text> T find(List<T> list, String language) {
		for (T t : list) {
			if (language.equals(t.language)) {
				return t;
			}
		}
		return null;
	}

	// ---- bodies

	public String getBody() {
		return getBody(null);
	}

	public String getBody(String language) {
		Body body = find(bodies, lang(language));
		return body == null ? null : body.text;
	}

	public void setBody(String body) {
		if (body == null) {
			// "" resolves to the same language as null, so this removes the body that getBody()
			// returns.
			removeBody("");
		} else {
			addBody(null, body);
		}
	}

	public Body addBody(String language, String body) {
		language = lang(language);
		// Any earlier text in that language is replaced, not duplicated.
		removeBody(language);
		Body b = new Body(language, body);
		bodies.add(b);
		return b;
	}

	public boolean removeBody(String language) {
		// Returns false when there is no match, since remove(null) finds nothing in a list that
		// never holds null.
		return bodies.remove(find(bodies, lang(language)));
	}

	// ---- subjects

	public String getSubject() {
		return getSubject(null);
	}

	public String getSubject(String language) {
		Subject subject = find(subjects, lang(language));
		return subject == null ? null : subject.text;
	}

	public void setSubject(String subject) {
		if (subject == null) {
			removeSubject("");
		} else {
			addSubject(null, subject);
		}
	}

	public Subject addSubject(String language, String subject) {
		language = lang(language);
		removeSubject(language);
		Subject s = new Subject(language, subject);
		subjects.add(s);
		return s;
	}

	public boolean removeSubject(String language) {
		return subjects.remove(find(subjects, lang(language)));
	}

	// ---- "successed": set once a picture, voice or file has reached the server

	public void setSuccessed(String successed) {
		// Only the default-language entry is replaced; null just removes it.
		successeds.remove(find(successeds, lang(null)));
		if (successed != null) {
			successeds.add(new Successed(lang(null), successed));
		}
	}

	public Successed getMessageSuccessed(String language) {
		return find(successeds, lang(language));
	}

	public Collection<Successed> getsuccesseds() {
		return Collections.unmodifiableCollection(successeds);
	}

	// ---- the company's single fields

	public String getUID() {
		return uid;
	}

	public void setUID(String uid) {
		this.uid = uid;
	}

	public String getSenderJID() {
		return senderJid;
	}

	public void setSenderJID(String senderJid) {
		this.senderJid = senderJid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAndroidpicture() {
		return androidPicture;
	}

	public void setAndroidpicture(String androidPicture) {
		this.androidPicture = androidPicture;
	}

	public String getAndroidvoice() {
		return androidVoice;
	}

	public void setAndroidvoice(String androidVoice) {
		this.androidVoice = androidVoice;
	}

	public String getAndroidvideo() {
		return androidVideo;
	}

	public void setAndroidvideo(String androidVideo) {
		this.androidVideo = androidVideo;
	}

	/** The file size as the sender wrote it, with its unit (e.g. "1.5KB"). */
	public String getAndroidFilesize() {
		return androidFilesize;
	}

	/** The address the file was uploaded to. */
	public String getAndroidFileurl() {
		return androidFileurl;
	}

	public Integer getDuration() {
		return duration;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	public String getMaplongitude() {
		return mapLongitude;
	}

	public void setMaplongitude(String mapLongitude) {
		this.mapLongitude = mapLongitude;
	}

	public String getMapLatitude() {
		return mapLatitude;
	}

	public void setMapLatitude(String mapLatitude) {
		this.mapLatitude = mapLatitude;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getMsendtype() {
		return msendtype;
	}

	public void setMsendtype(int msendtype) {
		this.msendtype = msendtype;
	}

	public String getIscomposing() {
		return isComposing;
	}

	public void setIscomposing(String isComposing) {
		this.isComposing = isComposing;
	}

	public String getIsreqjoinrefuse() {
		return isReqJoinRefuse;
	}

	public void setIsreqjoinrefuse(String isReqJoinRefuse) {
		this.isReqJoinRefuse = isReqJoinRefuse;
	}

	public String getIsleavegroup() {
		return isLeaveGroup;
	}

	public void setIsleavegroup(String isLeaveGroup) {
		this.isLeaveGroup = isLeaveGroup;
	}

	public String getNotify() {
		return notify;
	}

	public String getIsaddnewmember() {
		return isAddNewMember;
	}

	public String getInvitegroupname() {
		return inviteGroupName;
	}

	public String getNoticetype() {
		return noticeType;
	}

	public String getDelroomname() {
		return delRoomName;
	}

	public String getDelaytime() {
		return delayTime;
	}

	public FileNode GetFileNode() {
		return fileNode;
	}

	public void SetFileNode(FileNode fileNode) {
		this.fileNode = fileNode;
	}

	public ReqGroup getmReqGroupNode() {
		return reqGroupNode;
	}

	public void setmReqGroupNode(ReqGroup reqGroupNode) {
		this.reqGroupNode = reqGroupNode;
	}

	// ---- wire form

	/** Names of the child elements that hold single fields, in the order they are written. */
	static final String[] FIELDS = { "picture", "voice", "duration", "video", "maplongitude",
			"maplatitude", "location", "msendtype", "iscomposing", "isreqjoinrefuse", "isleavegroup",
			"notify", "isaddnewmember", "invitegroupname", "noticetype", "delroomname", "delaytime" };

	/** Names of all child elements that {@link #setField} reads. */
	public static final Set<String> ELEMENTS = new HashSet<String>(Arrays.asList(FIELDS));
	static {
		ELEMENTS.addAll(Arrays.asList("offlinedir", "roomofflinefilename", "offlinefilesize",
				"offlinefullpath", "offlinefiletype", "filenodeid", "serveraddr", "groupjid", "groupname"));
	}

	/**
	 * Returns null for default values so that element() skips them; index 16 (delaytime) falls to
	 * default.
	 */
	private String field(int i) {
		switch (i) {
		case 0: return androidPicture;
		case 1: return androidVoice;
		case 2: return duration == null ? null : duration.toString();
		case 3: return androidVideo;
		case 4: return mapLongitude;
		case 5: return mapLatitude;
		case 6: return location;
		case 7: return msendtype == 0 ? null : String.valueOf(msendtype);
		case 8: return "0".equals(isComposing) ? null : isComposing;
		case 9: return "0".equals(isReqJoinRefuse) ? null : isReqJoinRefuse;
		case 10: return isLeaveGroup;
		case 11: return notify;
		case 12: return "0".equals(isAddNewMember) ? null : isAddNewMember;
		case 13: return inviteGroupName;
		case 14: return noticeType;
		case 15: return delRoomName;
		default: return delayTime;
		}
	}

	/** Sets the field that the child element {@code element} (one of ELEMENTS) carries. */
	public void setField(String element, String text) {
		// Unknown names are ignored. For duration, " 12 " gives 12 and "1.5" gives null; for
		// msendtype, bad text gives 0.
		switch (element) {
		case "picture": androidPicture = text; break;
		case "voice": androidVoice = text; break;
		case "duration":
			try {
				duration = Integer.valueOf(text.trim());
			} catch (NumberFormatException ex) {
				duration = null;
			}
			break;
		case "video": androidVideo = text; break;
		case "maplongitude": mapLongitude = text; break;
		case "maplatitude": mapLatitude = text; break;
		case "location": location = text; break;
		case "msendtype":
			try {
				msendtype = Integer.parseInt(text.trim());
			} catch (NumberFormatException ex) {
				msendtype = 0;
			}
			break;
		case "iscomposing": isComposing = text; break;
		case "isreqjoinrefuse": isReqJoinRefuse = text; break;
		case "isleavegroup": isLeaveGroup = text; break;
		case "notify": notify = text; break;
		case "isaddnewmember": isAddNewMember = text; break;
		case "invitegroupname": inviteGroupName = text; break;
		case "noticetype": noticeType = text; break;
		case "delroomname": delRoomName = text; break;
		case "delaytime": delayTime = text; break;
		case "offlinedir": node().setServerDir(text); break;
		case "roomofflinefilename": node().setFileName(text); break;
		case "offlinefilesize":
			androidFilesize = text;
			// Keeps the text as written and also the byte count: "1.5KB" gives 1536.
			node().setFileSize(parseFileSize(text));
			break;
		case "offlinefullpath":
			androidFileurl = text;
			node().setOfflineFullPath(text);
			break;
		case "offlinefiletype": node().setOfflinefileType(text); break;
		case "filenodeid": node().setmFileNodeID(text); break;
		case "serveraddr": node().setServerAddr(text); break;
		case "groupjid": group().setGroupjid(text); break;
		case "groupname": group().setGroupname(text); break;
		default: break;
		}
	}

	/** The file node being read; a group file (no offlinefiletype on the wire) goes by ftp. */
	private FileNode node() {
		if (fileNode == null) {
			fileNode = new FileNode();
			// A later offlinefiletype element overwrites this default.
			fileNode.setOfflinefileType("ftp");
		}
		return fileNode;
	}

	private ReqGroup group() {
		if (reqGroupNode == null) {
			reqGroupNode = new ReqGroup();
		}
		return reqGroupNode;
	}

	/**
	 * The index of a unit is its power of 1024.
	 */
	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

	/** Writes a size with one decimal at most and its unit: 1536 gives "1.5KB". */
	private static String sizeText(long size) {
		if (size <= 0) {
			return "0";
		}
		// Capped at TB. For 500, log10(500)/log10(1024) is about 0.9, so unit 0 and "500B".
		int unit = Math.min((int) (Math.log10(size) / Math.log10(1024)), UNITS.length - 1);
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, unit)) + UNITS[unit];
	}

	/** Reads back what {@link #sizeText} wrote (or a plain byte count). */
	private static long parseFileSize(String text) {
		// Checked from TB down, since every unit ends in "B": "2MB" gives 2 × 1048576 = 2097152;
		// "0" falls through to parseLong and gives 0; unreadable text gives 0.
		String s = text.trim().replace(",", "").toUpperCase();
		for (int unit = UNITS.length - 1; unit >= 0; unit--) {
			if (s.endsWith(UNITS[unit])) {
				s = s.substring(0, s.length() - UNITS[unit].length());
				try {
					return Math.round(Double.parseDouble(s.trim()) * Math.pow(1024, unit));
				} catch (NumberFormatException ex) {
					return 0;
				}
			}
		}
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	private static void element(StringBuilder buf, String name, String language, String text) {
		// Null or empty text writes no element at all.
		if (text == null || text.length() == 0) {
			return;
		}
		buf.append('<').append(name);
		if (language != null) {
			buf.append(" xml:lang=\"").append(language).append('"');
		}
		buf.append('>').append(StringUtils.escapeForXML(text)).append("</").append(name).append('>');
	}

	private static void attribute(StringBuilder buf, String name, String value) {
		// Unlike element(), an empty value is still written, as name="".
		if (value != null) {
			buf.append(' ').append(name).append("=\"").append(StringUtils.escapeForXML(value)).append('"');
		}
	}

	private <T extends Text> void texts(StringBuilder buf, String name, List<T> list) {
		// The entry in the default language goes first, without xml:lang; the others carry their
		// own language.
		T main = find(list, lang(null));
		if (main != null) {
			element(buf, name, null, main.text);
		}
		for (T t : list) {
			if (t != main) {
				element(buf, name, t.language, t.text);
			}
		}
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder("<message");
		if (getXmlns() != null) {
			attribute(buf, "xmlns", getXmlns());
		}
		attribute(buf, "xml:lang", language);
		attribute(buf, "id", getPacketID());
		attribute(buf, "to", getTo());
		attribute(buf, "from", getFrom());
		if (type != Type.normal) {
			attribute(buf, "type", type.toString());
		}
		attribute(buf, "SenderJID", senderJid);
		attribute(buf, "UID", uid);
		// Only the default-language entry is written; entries in other languages are not sent.
		Successed successed = getMessageSuccessed(null);
		attribute(buf, "successed", successed == null ? null : successed.text);
		attribute(buf, "name", name);
		buf.append('>');
		texts(buf, "subject", subjects);
		texts(buf, "body", bodies);
		element(buf, "thread", null, thread);
		for (int i = 0; i < FIELDS.length; i++) {
			element(buf, FIELDS[i], null, field(i));
		}
		if (fileNode != null) {
			element(buf, "offlinedir", null, fileNode.getServerDir());
			element(buf, "roomofflinefilename", null,
					fileNode.getFileName() == null ? null : new File(fileNode.getFileName()).getName());
			// The size is rounded to one decimal of its unit, so 1500 is written as "1.5KB" and
			// read back as 1536.
			element(buf, "offlinefilesize", null, sizeText(fileNode.getFileSize()));
			element(buf, "offlinefullpath", null, fileNode.getOfflineFullPath());
			element(buf, "offlinefiletype", null, fileNode.getOfflinefileType());
			element(buf, "filenodeid", null, fileNode.getmFileNodeID());
			element(buf, "serveraddr", null, fileNode.getServerAddr());
		}
		if (reqGroupNode != null) {
			buf.append("<reqgroup>");
			element(buf, "groupjid", null, reqGroupNode.getGroupjid());
			element(buf, "groupname", null, reqGroupNode.getGroupname());
			buf.append("</reqgroup>");
		}
		// An error is written only on error-type messages.
		if (type == Type.error && getError() != null) {
			buf.append(getError().toXML());
		}
		buf.append(getExtensionsXML());
		return buf.append("</message>").toString();
	}

	public boolean equals(Object o) {
		// Two messages are equal only if Packet equality holds and they serialize identically, so
		// hashCode stays consistent with equals.
		return o instanceof Message && super.equals(o) && toXML().equals(((Message) o).toXML());
	}

	public int hashCode() {
		return toXML().hashCode();
	}

	/** A text with the language it is written in. */
	static class Text {
		final String language;
		final String text;

		Text(String language, String text) {
			// Non-null fields let find and equals call equals on them directly.
			if (language == null || text == null) {
				throw new NullPointerException("Language and text cannot be null.");
			}
			this.language = language;
			this.text = text;
		}

		public String getLanguage() {
			return language;
		}

		public boolean equals(Object o) {
			// Comparing classes means a Body and a Subject with the same text and language are not
			// equal.
			return o != null && o.getClass() == getClass() && language.equals(((Text) o).language)
					&& text.equals(((Text) o).text);
		}

		public int hashCode() {
			return 31 * text.hashCode() + language.hashCode();
		}
	}

	public static class Body extends Text {
		Body(String language, String message) {
			super(language, message);
		}

		public String getMessage() {
			return text;
		}
	}

	public static class Subject extends Text {
		Subject(String language, String subject) {
			super(language, subject);
		}
	}

	/** A "successed" entry: the upload of this message's picture, voice or file is done. */
	public static class Successed extends Text {
		Successed(String language, String successed) {
			super(language, successed);
		}

		public String getSuccessed() {
			return text;
		}
	}

	public enum Type {
		normal, chat, groupchat, headline, error,
		/** A request to join a group, from the asker to the group's owner and admins. */
		reqjoin,
		/** A notice from the company. */
		notice,
		/** A confirmation asked by the company. */
		confirm;

		/** The type of this name, or normal for null or an unknown name. */
		public static Type fromString(String name) {
			// Matching is case-sensitive: "Chat" gives normal.
			if (name != null) {
				for (Type type : values()) {
					if (type.name().equals(name)) {
						return type;
					}
				}
			}
			return normal;
		}
	}
}
