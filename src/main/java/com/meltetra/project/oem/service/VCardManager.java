/*
 * Turns vcard-temp cards into UserProfile objects and back, and keeps people's avatars in step
 * with the picture hashes the server sends. The constructor registers PhotoListener for every
 * VCard packet the connection receives, so avatar handling runs alongside GetVCard and SetVCard
 * with no call from them. PhotoListener looks for "<hash>.jpg" in the photos folder and records it
 * at once if it is there. Otherwise it queues a Volley download, and AvatarDownload records the
 * file when the download succeeds. Both paths store type 2, which AvatarCache reads as a file in
 * the photos folder.
 */
package com.meltetra.project.oem.service;

import android.os.RemoteException;

import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.DownloadRequest;
import com.apkfuns.logutils.LogUtils;
import com.meltetra.project.oem.BeemService;
import com.meltetra.project.oem.IVCard;
import com.meltetra.project.oem.IVCardManager;
import com.meltetra.project.oem.UserProfile;
import com.meltetra.project.oem.utils.AvatarCache;
import com.meltetra.project.oem.utils.ServerUrlBuilder;
import com.ralsaria.framework2.net.volley.VolleyHelper;
import com.ralsaria.framework2.utils.AppCacheUtils;

import java.io.File;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

/**
 * People's vCards (vcard-temp): a profile read on request, and the picture hash of every card the
 * server sends, whose picture is fetched into the photos folder and recorded as the person's
 * avatar.
 */
public class VCardManager extends IVCardManager.IVCardManagerStub {

	/**
	 * Shared by both card calls and by the listener registered on it; every request in this class
	 * goes over this one connection.
	 */
	private final XMPPConnection connection;

	public VCardManager(XMPPConnection connection) {
		this.connection = connection;
		connection.addPacketListener(new PhotoListener(), new PacketTypeFilter(VCard.class));
	}

	@Override
	public IVCard GetVCard(String addr) {
		VCard card = new VCard();
		try {
			card.load(connection, addr);
		} catch (XMPPException e) {
			LogUtils.e(e);
			return null;
		}
		UserProfile profile = new UserProfile(null);
		profile.setMUserName(card.getField("USERNAME"));
		profile.setMfirstName(card.getFirstName());
		profile.setMlastName(card.getLastName());
		profile.setMmiddleName(card.getMiddleName());
		profile.setMNickName(card.getNickName());
		profile.setMemailHome(card.getEmailHome());
		profile.setMemailWork(card.getEmailWork());
		profile.setMorganization(card.getOrganization());
		profile.setMorganizationUnit(card.getOrganizationUnit());
		profile.setMTitle(card.getField("TITLE"));
		profile.setMTitleDesc(card.getField("TITLEDESC"));
		profile.setMRole(card.getField("ROLE"));
		profile.setMBirthday(card.getField("BDAY"));
		profile.setMDESC(card.getField("DESC"));
		profile.setMPersonURL(card.getField("URL"));
		profile.setMGender(card.getField("GENDER"));
		profile.setMSign(card.getField("SIGN"));
		profile.setMobileExt(card.getField("MOBILEEXT"));
		profile.setMVoicePerson(card.getPhoneWork("VOICE"));
		profile.setMCellPhone(card.getPhoneWork("CELL"));
		profile.setMFax(card.getPhoneWork("FAX"));
		profile.setMLocalCity(card.getAddressFieldWork("LOCALITY"));
		profile.setMStreet(card.getAddressFieldWork("STREET"));
		profile.setMRegion(card.getAddressFieldWork("REGION"));
		profile.setMCountry(card.getAddressFieldWork("CTRY"));
		profile.setMPCODE(card.getAddressFieldWork("PCODE"));
		profile.setAddrHome(card.getAddressFieldHome("STREET"));
		return new VCardResponse(profile);
	}

	/**
	 * Saves the user's own card with the profile's names, mail, organisation and title.
	 */
	@Override
	public void SetVCard(IVCard card) throws RemoteException {
		UserProfile profile = card.getVCard();
		VCard vCard = new VCard();
		vCard.setFirstName(profile.getMfirstName());
		vCard.setLastName(profile.getMlastName());
		vCard.setNickName(profile.getMNickName());
		vCard.setEmailHome(profile.getMemailHome());
		vCard.setOrganization(profile.getMorganization());
		vCard.setOrganizationUnit(profile.getMorganizationUnit());
		vCard.setField("TITLE", profile.getMTitle());
		vCard.setField("SIGN", profile.getMSign());
		try {
			vCard.save(connection);
		} catch (XMPPException e) {
			LogUtils.e(e);
		}
	}

	private static class PhotoListener implements PacketListener {

		@Override
		public void processPacket(Packet packet) {
			// The cast holds because the constructor's PacketTypeFilter lets through only VCard
			// packets.
			VCard card = (VCard) packet;
			String hash = card.getField("PHOTOHASH");
			// Requests, error replies, cards with no picture hash and packets with no sender are
			// all ignored.
			if (card.getType() != IQ.Type.RESULT || hash == null || hash.length() == 0 || card.getFrom() == null) {
				return;
			}
			// The resource is dropped so every device of one person shares one avatar, e.g.
			// "alice@host/phone" becomes "alice@host".
			final String jid = StringUtils.parseBareAddress(card.getFrom());
			// The file is named after the picture hash, so a changed picture gets a new file,
			// while a hash seen before is found on disk and not downloaded again.
			final String name = hash + ".jpg";
			File file = new File(AppCacheUtils.getPathByFolderType(AppCacheUtils.FolderType.photos), name);
			if (file.exists()) {
				AvatarCache.getInstance().putAvatar(jid, 2, name);
				return;
			}
			AvatarDownload download = new AvatarDownload(jid, name);
			// The server address is built the same way from the name, e.g. the head-image URL
			// followed by "/abc.jpg".
			DownloadRequest request = new DownloadRequest(ServerUrlBuilder.getServerHeadImageURL() + "/" + name,
					file.getPath(), download, download);
			// The tag lets the whole group of service requests be cancelled together with Volley's
			// cancelAll.
			request.setTag(BeemService.class);
			VolleyHelper.getRequestQueue().add(request);
		}
	}

	/**
	 * One object is both the success and the error listener of a download. On error nothing is
	 * recorded, so the next card with the same hash tries the download again.
	 */
	private static class AvatarDownload implements Response.Listener<String>, Response.ErrorListener {
		private final String jid;
		private final String name;

		AvatarDownload(String jid, String name) {
			this.jid = jid;
			this.name = name;
		}

		@Override
		public void onResponse(String path) {
			AvatarCache.getInstance().putAvatar(jid, 2, name);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			LogUtils.e(error);
		}
	}
}
