package com.meltetra.project.oem.utils;

import android.text.TextUtils;

import com.meltetra.project.oem.utils.organization.OrgXmlHelper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.HostedRoom;

/**
 * Names and ids: fresh message and file ids, a person's display name, the room service's host
 * name, and the rooms the user is in (kept when the room list is loaded).
 */
public class UuidUtils {

	private static final Map<String, HostedRoom> conferenceTypes = new ConcurrentHashMap<String, HostedRoom>();

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * The name the organisation file gives the JID, else its user part.
	 */
	public static String getUsername(String jid) {
		if (jid == null) {
			return null;
		}
		// The cache is tried first; the organisation file is read only on a miss.
		String name = UsernameCache.getInstance().getUsername(jid);
		if (TextUtils.isEmpty(name)) {
			name = OrgXmlHelper.getUsernameByJid(jid);
		}
		return TextUtils.isEmpty(name) ? StringUtils.parseName(jid) : name;
	}

	/**
	 * The room service of the user's server, e.g. "conference.im.local".
	 */
	public static String getHostname() {
		// The room service is named after the server part of the user's JID.
		return "conference." + StringUtils.parseServer(UserConfig.getJid());
	}

	public static HostedRoom getConferenceTypeMap(String roomJid) {
		return roomJid == null ? null : conferenceTypes.get(roomJid);
	}

	public static void putConferenceTypeMap(String roomJid, HostedRoom room) {
		conferenceTypes.put(roomJid, room);
	}

	public static void cleanConferenceTypeMap() {
		conferenceTypes.clear();
	}

	public static void removefromConferenceTypeMap(String roomJid) {
		conferenceTypes.remove(roomJid);
	}

	public static boolean isJoinRoom(String roomJid) {
		// A room counts as joined only while it has an entry in the map.
		return getConferenceTypeMap(roomJid) != null;
	}

	/**
	 * Text the server keeps XML-escaped (signatures, notes, room descriptions), made readable.
	 */
	public static String transform(String text) {
		if (text == null) {
			return "";
		}
		// "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" and is not decoded twice into
		// "<".
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	/**
	 * The name an uploaded picture is stored under on the server: its file name in Base64.
	 */
	public static String getEncryptImageName(String fileName) {
		return StringUtils.encodeBase64(fileName);
	}
}
