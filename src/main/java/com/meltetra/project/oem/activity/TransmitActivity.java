/*
 * Lets the user pick a friend, room or recent conversation to receive a forwarded message or
 * content shared from another app. initView decides the payload: a plain-text share fills
 * shareText, an image share fills shareUri, and any other intent with extras supplies a
 * MessageTable. When the service connects, ContactLoader builds the friend, room and recent groups
 * off the UI thread, then fills the adapter and expands the recent group on the UI thread. Tapping
 * an entry opens a private chat for type "0" or a room chat otherwise, passing the first payload
 * that is set, and then closes this screen.
 */
package com.meltetra.project.oem.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsaria.framework2.ui.adapter.ViewHolder;
import com.ralsaria.framework2.utils.AppCacheUtils;
import com.meltetra.project.oem.BeemApplication;
import com.meltetra.project.oem.Participant;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.activity.chat.PrivateChatActivity;
import com.meltetra.project.oem.activity.chat.RoomChatActivity;
import com.meltetra.project.oem.database.ContactDao;
import com.meltetra.project.oem.database.table.MessageTable;
import com.meltetra.project.oem.database.table.RecentMessageTable;
import com.meltetra.project.oem.model.GroupModel;
import com.meltetra.project.oem.model.MemberModel;
import com.meltetra.project.oem.service.RoomManager;
import com.meltetra.project.oem.service.RosterManager;
import com.meltetra.project.oem.utils.AvatarCache;
import com.meltetra.project.oem.utils.UuidUtils;
import com.meltetra.project.oem.widget.AnimatedExpandableListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.muc.HostedRoom;

public class TransmitActivity extends BasePeopleActivity implements
		ExpandableListView.OnChildClickListener {

	private AnimatedExpandableListView listView;
	private RosterManager roster;
	private RoomManager mucService;
	private ContactListAdapter adapter;
	private MessageTable messageTable;
	private Uri shareUri;
	private String shareText = "";

	public TransmitActivity() {
		super(R.layout.activity_transmit);
	}

	/*
	 * 获取图片的绝对路径
	 */
	private String resolveFilePath(Uri uri) {
		String imagePath;
		imagePath = uri.toString();
		if (imagePath.contains("content")) {
			String[] projection = { "_data" };
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			int index = cursor == null ? -1 : cursor.getColumnIndex("_data");
			imagePath = index >= 0 && cursor.moveToFirst() ? cursor.getString(index) : null;
			if (imagePath == null) {
				// The provider gives no file path, so the picture it hands over is copied to a file.
				File file = new File(AppCacheUtils.getPathByFolderType(AppCacheUtils.FolderType.temps),
						UuidUtils.getUUID() + ".jpg");
				try {
					InputStream in = getContentResolver().openInputStream(uri);
					OutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[8192];
					int count;
					// The loop ends once read returns 0 or -1.
					while ((count = in.read(buffer)) > 0) {
						out.write(buffer, 0, count);
					}
					in.close();
					out.close();
					imagePath = file.getPath();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (imagePath.contains("file://")) {
			imagePath = imagePath.substring(7);
		}
		return imagePath;
	}

	/**
	 * Keeps recent entries of types "0", "1" and "2", the same codes the adapter and onChildClick
	 * use for private chats and the two room kinds; any other type is dropped.
	 */
	private List<RecentMessageTable> filterContacts(
			List<RecentMessageTable> dbList) {
		List<RecentMessageTable> list = new ArrayList<RecentMessageTable>();
		for (RecentMessageTable model : dbList) {
			String memberType = model.getType();
			if (memberType.equals("0")
					|| memberType.equals("1")
					|| memberType.equals("2")) {
				list.add(model);
			}
		}
		return list;
	}

	/**
	 * Stores the message under "messageTable", which initView reads in its non-share branch.
	 */
	public static void startTransmitActivity(Context context,
			MessageTable data) {
		Intent intent = new Intent(context, TransmitActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("messageTable", data);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	@Override
	public int getTitleName() {
		return R.string.send_to;
	}

	@Override
	public void initView() {
		super.initView();
		listView = (AnimatedExpandableListView) findViewById(R.id.list_transmit);
		listView.setOnChildClickListener(this);
		Intent intent = getIntent();
		Bundle bundle = getIntent().getExtras();
		String type = intent.getType();
		// With no extras, no payload is set, so a click opens nothing and just closes the screen.
		if (bundle != null) {
			if (intent.getAction() != null
					&& intent.getAction().equals(Intent.ACTION_SEND)) {
				if ("text/plain".equals(type)) {
					shareText = intent.getStringExtra(Intent.EXTRA_TEXT);
				} else if (type.startsWith("image/")) {
					shareUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				}
			} else {
				messageTable = (MessageTable) bundle
						.getSerializable("messageTable");
			}
		}
		adapter = new ContactListAdapter(this);
		listView.setAdapter(adapter);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Payload priority is the forwarded message, then the shared picture, then the shared
		// text; the picture path is resolved at click time, which may copy the file on this
		// thread. The screen finishes whether or not a chat was opened.
		MemberModel model = adapter.getChild(groupPosition, childPosition);
		String jid = model.getJid();
		String type = model.getType();
		if (type.equals("0")) {
			if (messageTable != null) {
				PrivateChatActivity.startPrivateChatActivity(TransmitActivity.this, jid,
						model.getUsername(), messageTable);
			} else if (shareUri != null) {
				PrivateChatActivity.startPrivateChatActivityWithSharePic(TransmitActivity.this,
						jid, model.getUsername(), resolveFilePath(shareUri));
			} else if (!TextUtils.isEmpty(shareText)) {
				PrivateChatActivity.startPrivateChatActivity(TransmitActivity.this, jid,
						model.getUsername(), shareText);
			}
		} else {
			if (messageTable != null) {
				RoomChatActivity.startRoomChatActivity(TransmitActivity.this, jid,
						model.getUsername(), model.getType(), messageTable);
			} else if (shareUri != null) {
				RoomChatActivity.startRoomChatActivityWithSharePic(TransmitActivity.this,
						jid, model.getUsername(), model.getType(), resolveFilePath(shareUri));
			} else if (!TextUtils.isEmpty(shareText)) {
				RoomChatActivity.startRoomChatActivity(TransmitActivity.this, jid,
						model.getUsername(), model.getType(), shareText);
			}
		}
		TransmitActivity.this.finish();
		return true;
	}

	private class ContactListAdapter extends AnimatedExpandableListView.BaseTreeAdapter {

		private Context context;
		private List<GroupModel> groups;

		public ContactListAdapter(Context context) {
			this.context = context;
			groups = new ArrayList<GroupModel>();
		}

		/**
		 * Replaces the whole group list rather than appending to it.
		 */
		public void addAll(List<GroupModel> newgroups) {
			if (!groups.isEmpty()) {
				groups.clear();
			}
			groups.addAll(newgroups);
		}

		@Override
		public MemberModel getChild(int groupPosition, int childPosition) {
			return groups.get(groupPosition).getList().get(childPosition);
		}

		/**
		 * Positions serve as ids; the list is only replaced, in one step, when loading finishes.
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public GroupModel getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			ViewHolder holder = ViewHolder.get(context, convertView, parent,
					R.layout.list_item_group_transmit);
			TextView group = holder.getView(R.id.text_groupName);
			group.setText(getGroup(groupPosition).getGroupName());
			return holder.getConvertView();
		}

		@Override
		public View getRealChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolder holder = ViewHolder.get(context, convertView, parent,
					R.layout.list_item_transmit);
			ImageView imageView = holder.getView(R.id.image_head_portrait);
			TextView textView = holder.getView(R.id.text_name);
			MemberModel model = getChild(groupPosition, childPosition);
			textView.setText(model.getUsername());
			String jid = model.getJid();
			String type = model.getType();
			// Type "0" shows the contact's cached avatar, "2" the discussion icon, and "1" picks
			// by the room's conference type. A type "1" room whose conference type is missing or
			// empty gets the multi icon.
			if (type.equals("0")) {
				imageView.setImageBitmap(AvatarCache.getInstance().getAvatar(jid));
			} else if (type.equals("1")) {
				String conferenceType = null;
				HostedRoom hostedRoom = UuidUtils
						.getConferenceTypeMap(jid);
				if (hostedRoom != null) {
					conferenceType = hostedRoom.getConferencetype();
				}
				if (TextUtils.isEmpty(conferenceType)) {
					imageView.setImageResource(R.drawable.multi);
				} else {
					switch (conferenceType) {
					case "1":
						imageView.setImageResource(R.drawable.multi);
						break;
					case "2":
						imageView.setImageResource(R.drawable.multi_shuxing);
						break;
					case "0":
						imageView.setImageResource(R.drawable.discuss_image);
						break;
					}
				}
			} else if (type.equals("2")) {
				imageView.setImageResource(R.drawable.discuss_image);
			}
			return holder.getConvertView();
		}

		@Override
		public int getRealChildrenCount(int groupPosition) {
			return groups.get(groupPosition).getList().size();
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	@Override
	public void onServiceConnected() throws RemoteException {
		// service comes from BasePeopleActivity and is ready here; loading the contacts is handed
		// to the application's thread pool.
		roster = (RosterManager) service.getRoster();
		mucService = (RoomManager) service.GetMUC();
		BeemApplication.getContext().getThreadPool()
				.execute(new ContactLoader());
	}

	private class ContactLoader implements Runnable {
		@Override
		public void run() {
			// Group order is fixed at friends, rooms, recent; expandGroup(2) relies on the recent
			// group staying third.
			final List<GroupModel> groups = new ArrayList<GroupModel>();
			GroupModel friends = new GroupModel("好友");
			GroupModel discusses = new GroupModel("群组");
			GroupModel contacts = new GroupModel("最近联系人");
			groups.add(friends);
			groups.add(discusses);
			groups.add(contacts);

			try {
				// The roster is reloaded before it is read. On RemoteException the friends group
				// gets no list from this step, and loading goes on with the rooms.
				roster.reload();
				List<Participant> users = roster.getContactList();
				MemberModel member;
				List<MemberModel> modelList = new ArrayList<MemberModel>();
				for (Participant participant : users) {
					member = new MemberModel();
					member.setJid(participant.getJID());
					member.setType("0");
					member.setUsername(UuidUtils.getUsername(participant
							.getJID()));
					modelList.add(member);
				}
				friends.setList(modelList);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			List<HostedRoom> rooms = mucService.getRooms(
					true, true, null, null, null);
			MemberModel model;
			List<MemberModel> roomList = new ArrayList<MemberModel>();
			for (HostedRoom hostedRoom : rooms) {
				model = new MemberModel();
				model.setJid(hostedRoom.getJid());
				// Conference types "1" and "2" both map to member type "1" and "0" maps to "2";
				// for any other value the type is left unset.
				String confType = hostedRoom.getConferencetype();
				if (confType.equals("1")
						|| confType.equals("2")) {
					model.setType("1");
				} else if (confType.equals("0")) {
					model.setType("2");
				}
				model.setUsername(hostedRoom.getName());
				roomList.add(model);
			}
			discusses.setList(roomList);

			ContactDao contactDao = new ContactDao(BeemApplication
					.getContext().getHelper());
			List<RecentMessageTable> dbList = contactDao.getContactList();
			List<RecentMessageTable> filterList = filterContacts(dbList);
			List<MemberModel> recentMembers = new ArrayList<MemberModel>();
			for (RecentMessageTable recent : filterList) {
				MemberModel recentMember = new MemberModel();
				recentMember.setJid(recent.getJid());
				recentMember.setType(recent.getType());
				recentMember.setUsername(recent.getUsername());
				recentMembers.add(recentMember);
			}
			contacts.setList(recentMembers);

			// The adapter and list view are touched only on the UI thread, after all three groups
			// are filled.
			TransmitActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					adapter.addAll(groups);
					adapter.notifyDataSetChanged();
					listView.expandGroup(2);
				}
			});
		}
	}

}
