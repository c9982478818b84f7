/*
 * Wraps Smack's roster for the rest of the app. The constructor registers two listeners on the
 * connection. RosterEvents copies each roster change to the RosterListenerAdapter list.
 * SubscribeListener turns incoming subscribe presences into accepted answers or stored add-friend
 * requests. The request path saves a row, posts events for the screens and notifies. SearchItems
 * reads the same entries to fill the search list.
 */
package com.meltetra.project.oem.service;

import android.content.Context;
import android.content.Intent;

import com.apkfuns.logutils.LogUtils;
import com.meltetra.project.oem.BeemApplication;
import com.meltetra.project.oem.OrgRefreshEvent;
import com.meltetra.project.oem.Participant;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.Roster;
import com.meltetra.project.oem.database.AddFriendDao;
import com.meltetra.project.oem.database.ChatMessageRepository;
import com.meltetra.project.oem.database.table.AddFriendTable;
import com.meltetra.project.oem.listener.RosterListenerAdapter;
import com.meltetra.project.oem.model.OfficeChangeModel;
import com.meltetra.project.oem.utils.NotificationUtils;
import com.meltetra.project.oem.utils.PinYinFormatter;
import com.meltetra.project.oem.utils.SearchItemInfo;
import com.meltetra.project.oem.utils.UserConfig;
import com.meltetra.project.oem.utils.UuidUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The user's contacts (Smack's roster) and their presences. Requests to subscribe are kept as
 * add-friend requests for the user to answer, unless they come from someone the user asked first.
 */
public class RosterManager extends Roster.RosterStub {

	private final Context context;
	private final XMPPConnection connection;
	private final org.jivesoftware.smack.Roster adaptee;
	/**
	 * Copy-on-write, so each dispatch loop in RosterEvents walks a snapshot, and listeners added
	 * or removed during an event count from the next one.
	 */
	private final List<RosterListenerAdapter> listeners = new CopyOnWriteArrayList<RosterListenerAdapter>();

	public RosterManager(Context context, XMPPConnection connection) {
		this.context = context;
		this.connection = connection;
		this.adaptee = connection.getRoster();
		// Manual mode leaves every subscribe request unanswered by the roster, for
		// SubscribeListener to decide.
		adaptee.setSubscriptionMode(org.jivesoftware.smack.Roster.SubscriptionMode.manual);
		adaptee.addRosterListener(new RosterEvents());
		// The filter lets every presence through; processPacket drops all but subscribe.
		connection.addPacketListener(new SubscribeListener(), new PacketTypeFilter(Presence.class));
	}

	public void addRosterListener(RosterListenerAdapter listener) {
		// Nulls are dropped here, so the dispatch loops never call through a null element.
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public void removeRosterListener(RosterListenerAdapter listener) {
		listeners.remove(listener);
	}

	@Override
	public Participant addContact(String jid, String name, String[] groups) {
		try {
			// On an XMPPException this returns null. On success the Participant carries the jid as
			// given, not its bare address.
			adaptee.createEntry(jid, name, groups);
		} catch (XMPPException e) {
			LogUtils.e(e);
			return null;
		}
		return new Participant(jid);
	}

	@Override
	public Participant getContact(String jid) {
		// The resource is cut before lookup: "a@host/AndroidIM" is looked up as "a@host".
		RosterEntry entry = adaptee.getEntry(StringUtils.parseBareAddress(jid));
		return entry == null ? null : new Participant(entry.getUser());
	}

	@Override
	public List<Participant> getContactList() throws android.os.RemoteException {
		List<Participant> contacts = new ArrayList<Participant>();
		for (RosterEntry entry : adaptee.getEntries()) {
			contacts.add(new Participant(entry.getUser()));
		}
		return contacts;
	}

	@Override
	public OrgRefreshEvent getPresence(String jid) {
		return new OrgRefreshEvent(adaptee.getPresence(jid));
	}

	@Override
	public void reload() throws android.os.RemoteException {
		adaptee.reload();
	}

	/**
	 * Adds a person entry (Type 1) for each contact whose name, full pinyin or initials contain the
	 * text.
	 */
	public void SearchItems(List<SearchItemInfo> listSearchItems, String strSearchText) {
		for (RosterEntry entry : adaptee.getEntries()) {
			String jid = entry.getUser();
			String name = UuidUtils.getUsername(jid);
			// Case-sensitive substring test. An empty search text matches every contact.
			boolean matches = name.contains(strSearchText);
			try {
				// The pinyin forms are only built when the name itself did not match. If
				// formatting throws, the result of the name test stands.
				matches = matches || PinYinFormatter.formatToPinYin(name).contains(strSearchText)
						|| PinYinFormatter.formatAbbrToPinYin(name).contains(strSearchText);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				LogUtils.e(e);
			}
			if (matches) {
				SearchItemInfo info = new SearchItemInfo();
				info.strDisplay = name;
				info.strJID = jid;
				info.Type = 1;
				info.strParentName = "";
				listSearchItems.add(info);
			}
		}
	}

	private class RosterEvents implements RosterListener {

		public void entriesAdded(Collection<String> addresses) {
			for (RosterListenerAdapter l : listeners) {
				// Each listener gets its own list copy, so one listener changing its list cannot
				// affect the next.
				l.onEntriesAdded(new ArrayList<String>(addresses));
			}
		}

		public void entriesUpdated(Collection<String> addresses) {
			for (RosterListenerAdapter l : listeners) {
				l.onEntriesUpdated(new ArrayList<String>(addresses));
			}
		}

		public void entriesDeleted(Collection<String> addresses) {
			for (RosterListenerAdapter l : listeners) {
				l.onEntriesDeleted(new ArrayList<String>(addresses));
			}
		}

		public void presenceChanged(Presence presence) {
			// One event object is shared by all listeners.
			OrgRefreshEvent event = new OrgRefreshEvent(presence);
			for (RosterListenerAdapter l : listeners) {
				l.onPresenceChanged(event);
			}
		}
	}

	private class SubscribeListener implements PacketListener {

		public void processPacket(Packet packet) {
			Presence presence = (Presence) packet;
			if (presence.getType() != Presence.Type.subscribe) {
				return;
			}
			String jid = StringUtils.parseBareAddress(presence.getFrom());
			RosterEntry entry = adaptee.getEntry(jid);
			// The answer to the user's own request: accepted at once.
			if (entry != null && (entry.getStatus() == org.jivesoftware.smack.packet.RosterPacket.ItemStatus.SUBSCRIPTION_PENDING
					|| entry.getType() == org.jivesoftware.smack.packet.RosterPacket.ItemType.to
					|| entry.getType() == org.jivesoftware.smack.packet.RosterPacket.ItemType.both)) {
				// A pending entry, or a subscription of type to or both, means the user asked
				// first. Sending subscribed grants the request without storing an add-friend row.
				Presence subscribed = new Presence(Presence.Type.subscribed);
				subscribed.setTo(jid);
				connection.sendPacket(subscribed);
				return;
			}
			String name = UuidUtils.getUsername(jid);
			// A request for the current user, from the sender's bare address and display name,
			// stamped with the current time.
			AddFriendTable request = new AddFriendTable(0, UserConfig.getPid(), jid, name, 0, System.currentTimeMillis());
			// createEntity's result replaces the request. The post below is skipped when it
			// returns null.
			request = new AddFriendDao(BeemApplication.getContext().getHelper()).createEntity(request);
			// The recent-list row of kind "4" is saved and announced whether or not the request
			// row was created.
			new ChatMessageRepository().saveRecentExtMessage("wiseucaddfriend", "4");
			if (request != null) {
				EventBus.getDefault().post(request);
			}
			// Posts ADD for the add-friend row, the counterpart of the REMOVE that
			// ApprovalActivity posts for its own row.
			EventBus.getDefault().post(new OfficeChangeModel("wiseucaddfriend", OfficeChangeModel.OPERATION_TYPE.ADD));
			String text = name + context.getString(R.string.new_friend_request);
			NotificationUtils.notify(context, 20000, text, text, text,
					context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
			// The same broadcast that NoticeListener sends after a pushed notice, approval or
			// vote.
			context.sendBroadcast(new Intent("bsrs.push.message"));
		}
	}
}
