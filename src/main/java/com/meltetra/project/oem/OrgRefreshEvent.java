package com.meltetra.project.oem;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.Presence;

/**
 * A presence as the screens see it: who it is from or to, its type and mode, and the status
 * level the lists show (500 online, 300 away, 0 offline). Posted on EventBus when a contact's
 * presence changes, and handed to the service to send a subscription presence.
 */
public class OrgRefreshEvent implements Parcelable {

	private final String from;
	private final String to;
	private final String type;
	private final String mode;
	private final String statusText;
	private final int priority;

	public OrgRefreshEvent(Presence presence) {
		this.from = presence.getFrom();
		this.to = presence.getTo();
		this.type = presence.getType().name();
		this.mode = presence.getMode() == null ? null : presence.getMode().name();
		this.statusText = presence.getStatus();
		this.priority = presence.getPriority();
	}

	private OrgRefreshEvent(Parcel in) {
		this.from = in.readString();
		this.to = in.readString();
		this.type = in.readString();
		this.mode = in.readString();
		this.statusText = in.readString();
		this.priority = in.readInt();
	}

	public String getFrom() {
		return from;
	}

	public int getStatus() {
		if (!Presence.Type.available.name().equals(type)) {
			return 0;
		}
		return mode == null || Presence.Mode.available.name().equals(mode) || Presence.Mode.chat.name().equals(mode) ? 500 : 300;
	}

	/**
	 * The presence this event was made from, to be sent again.
	 */
	public Presence toPresence() {
		Presence presence = new Presence(Presence.Type.valueOf(type));
		presence.setTo(to);
		presence.setStatus(statusText);
		if (mode != null) {
			presence.setMode(Presence.Mode.valueOf(mode));
		}
		if (priority != Integer.MIN_VALUE) {
			presence.setPriority(priority);
		}
		return presence;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(from);
		dest.writeString(to);
		dest.writeString(type);
		dest.writeString(mode);
		dest.writeString(statusText);
		dest.writeInt(priority);
	}

	public static final Parcelable.Creator<OrgRefreshEvent> CREATOR = new Parcelable.Creator<OrgRefreshEvent>() {
		public OrgRefreshEvent createFromParcel(Parcel in) {
			return new OrgRefreshEvent(in);
		}

		public OrgRefreshEvent[] newArray(int size) {
			return new OrgRefreshEvent[size];
		}
	};
}
