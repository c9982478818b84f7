package com.meltetra.project.oem;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.util.StringUtils;

/**
 * The other side of a one-to-one chat: a bare JID and the resource chosen to talk to ("" for
 * none). Built from a chat's participant address or from an "xmpp:" Uri.
 */
public class Participant implements Parcelable {

	private final String jid;
	private String selectedRes;

	public Participant(String jid) {
		this.jid = StringUtils.parseBareAddress(jid);
		this.selectedRes = StringUtils.parseResource(jid);
	}

	public Participant(Uri uri) {
		this(uri.getSchemeSpecificPart());
	}

	private Participant(Parcel in) {
		this.jid = in.readString();
		this.selectedRes = in.readString();
	}

	public String getJID() {
		return jid;
	}

	public String getJIDWithRes() {
		return selectedRes == null || selectedRes.length() == 0 ? jid : jid + "/" + selectedRes;
	}

	public String getSelectedRes() {
		return selectedRes;
	}

	public void setSelectedRes(String selectedRes) {
		this.selectedRes = selectedRes;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(jid);
		dest.writeString(selectedRes);
	}

	public static final Parcelable.Creator<Participant> CREATOR = new Parcelable.Creator<Participant>() {
		public Participant createFromParcel(Parcel in) {
			return new Participant(in);
		}

		public Participant[] newArray(int size) {
			return new Participant[size];
		}
	};
}
