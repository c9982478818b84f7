/*
 * Lists stored friend requests and lets the user accept or refuse each pending one. The activity
 * binds the connection service through BasePeopleActivity and loads the requests from AddFriendDao
 * on the app thread pool. It appends them to friendList, which the adapter holds by reference.
 * Accepting or refusing sends presence packets through the bound service, changes the row's status
 * in memory, then persists it on the pool and redraws on the UI thread. New requests arrive
 * through EventBus as AddFriendTable objects and go to the top of the list.
 */
package com.meltetra.project.oem.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltetra.project.oem.BeemApplication;
import com.meltetra.project.oem.BeemService;
import com.meltetra.project.oem.OrgRefreshEvent;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.database.AddFriendDao;
import com.meltetra.project.oem.database.table.AddFriendTable;
import com.meltetra.project.oem.model.OfficeChangeModel;
import com.meltetra.project.oem.utils.AvatarCache;
import com.meltetra.project.oem.utils.IgnoreList;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class AddFriendActivity extends BasePeopleActivity {

	/**
	 * Once setData is called, this adapter holds friendList by reference, so adding to friendList
	 * and calling notifyDataSetChanged is enough to update the rows. getCount throws if setData
	 * was never called.
	 */
	private class FriendAdapter extends BaseAdapter {
		private List<AddFriendTable> friends;
		private LayoutInflater inflater;

		public FriendAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return friends.size();
		}

		@Override
		public AddFriendTable getItem(int position) {
			return friends.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AddFriendTable friend = getItem(position);
			View view;
			FriendItemViewHolder holder;

			if (convertView == null) {
				view = inflater.inflate(R.layout.item_addfriend_list, parent, false);

				holder = new FriendItemViewHolder(view);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (FriendItemViewHolder) view.getTag();
			}

			holder.usernameView.setText(friend.getOther_loginname());
			String userId = StringUtils.parseBareAddress(friend.getOther_jid());
			Bitmap bitmap = AvatarCache.getInstance().getAvatar(userId);
			holder.headView.setImageBitmap(bitmap);
			// Status 0 means pending and shows the accept and refuse buttons. Status 1 shows the
			// accepted text. Any other value, such as the 2 stored on refusal, shows the refused
			// text.
			if (friend.getStatus() == 0) {
				holder.acceptView.setVisibility(View.VISIBLE);
				holder.refuseView.setVisibility(View.VISIBLE);
				holder.resultView.setVisibility(View.GONE);
				// A new listener is made on each bind and captures this row's request, so a
				// recycled view never acts on the request it showed before.
				holder.acceptView.setOnClickListener(new FriendActionClickListener(friend));
				holder.refuseView.setOnClickListener(new FriendActionClickListener(friend));
			} else {
				holder.acceptView.setVisibility(View.GONE);
				holder.refuseView.setVisibility(View.GONE);
				holder.resultView.setVisibility(View.VISIBLE);
				if (friend.getStatus() == 1) {
					holder.resultView.setText(R.string.accept_addfriend_request);
				} else {
					holder.resultView.setText(R.string.refuse_addfriend_request);
				}
			}
			return view;
		}

		public void setData(List<AddFriendTable> newFriends) {
			friends = newFriends;
		}
	}

	/**
	 * One listener class serves both buttons and branches on the clicked view's id. It calls the
	 * bound service, so it relies on the service connection having arrived.
	 */
	private class FriendActionClickListener implements View.OnClickListener {
		private AddFriendTable friend;

		public FriendActionClickListener(AddFriendTable friend) {
			this.friend = friend;
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.btn_addfriend_accept:
				try {
					// add a entry in Roster
					service.getRoster().addContact(friend.getOther_jid(), friend.getOther_loginname(),
							new String[] { "我的同事" });

					// After the roster entry is added, a subscribed presence answers the other
					// side's request and a subscribe presence asks for theirs. The two are sent in
					// that order.
					Presence accept = new Presence(Presence.Type.subscribed);
					accept.setTo(friend.getOther_jid());

					OrgRefreshEvent subscribed = new OrgRefreshEvent(accept);

					Presence askforsubscribe = new Presence(Presence.Type.subscribe);
					askforsubscribe.setTo(friend.getOther_jid());
					OrgRefreshEvent subscribe = new OrgRefreshEvent(askforsubscribe);

					service.sendPresencePacket(subscribed);
					service.sendPresencePacket(subscribe);
					IgnoreList.removeIgnoreFriend(friend.getOther_jid());
					Toast.makeText(AddFriendActivity.this, R.string.SubscriptAcceptandadd, Toast.LENGTH_SHORT).show();
					// The status is changed on the same object the list holds, so the redraw after
					// FriendUpdateTask turns the buttons into result text. A RemoteException above
					// skips this step and leaves the row pending.
					friend.setStatus(1);
					BeemApplication.getContext().getThreadPool().execute(new FriendUpdateTask(friend));
				} catch (RemoteException e) {
					Toast.makeText(AddFriendActivity.this, R.string.SubscriptError, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				break;
			case R.id.btn_addfriend_refuse:
				sendUnsubscribedPresence(friend);
				Toast.makeText(AddFriendActivity.this, R.string.SubscriptRefused, Toast.LENGTH_SHORT).show();
				// Refusal stores status 2. sendUnsubscribedPresence catches its own
				// RemoteException, so the row is marked refused even when the send failed.
				friend.setStatus(2);
				BeemApplication.getContext().getThreadPool().execute(new FriendUpdateTask(friend));
				break;
			default:
				Toast.makeText(AddFriendActivity.this, R.string.SubscriptError, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	private static class FriendItemViewHolder {
		private final ImageView acceptView;
		private final ImageView refuseView;
		private final TextView resultView;
		private final TextView usernameView;
		private final ImageView headView;

		public FriendItemViewHolder(View view) {
			usernameView = (TextView) view.findViewById(R.id.addfriend_item_username);
			resultView = (TextView) view.findViewById(R.id.addfriend_item_result);
			acceptView = (ImageView) view.findViewById(R.id.btn_addfriend_accept);
			refuseView = (ImageView) view.findViewById(R.id.btn_addfriend_refuse);
			headView = (ImageView) view.findViewById(R.id.addfriend_item_head_portrait);
		}
	}

	/**
	 * Runs on the thread pool; it reads the requests there and then appends them to friendList and
	 * refreshes the adapter on the UI thread.
	 */
	private class FriendLoadTask implements Runnable {

		@Override
		public void run() {
			final List<AddFriendTable> loaded = friendDao.getAddFriendlist();
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					friendList.addAll(loaded);
					friendAdapter.notifyDataSetChanged();
				}
			});
		}

	}

	/**
	 * Writes one changed request back through friendDao on a pool thread, then calls
	 * notifyDataSetChanged on the UI thread so the row redraws with its new status.
	 */
	private class FriendUpdateTask implements Runnable {
		private AddFriendTable friend;

		public FriendUpdateTask(AddFriendTable friend) {
			this.friend = friend;
		}

		@Override
		public void run() {
			friendDao.updateEntity(friend);
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					friendAdapter.notifyDataSetChanged();
				}
			});
		}

	}

	private List<AddFriendTable> friendList;
	private FriendAdapter friendAdapter;
	private AddFriendDao friendDao;

	public AddFriendActivity() {
		super(R.layout.activity_addfriend);
	}

	/**
	 * Wraps an unsubscribed presence, addressed to the other JID, in an OrgRefreshEvent for the
	 * service. A RemoteException is only printed.
	 */
	private void sendUnsubscribedPresence(AddFriendTable friend) {
		Presence unsubscribe = new Presence(Presence.Type.unsubscribed);
		unsubscribe.setTo(friend.getOther_jid());
		OrgRefreshEvent evt = new OrgRefreshEvent(unsubscribe);
		try {
			service.sendPresencePacket(evt);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getTitleName() {
		return R.string.add_friend;
	}

	@Override
	public void initView() {
		super.initView();
		EventBus.getDefault().post(new OfficeChangeModel("wiseucaddfriend", OfficeChangeModel.OPERATION_TYPE.REMOVE));
		//下拉刷新
		refreshLayout.setEnabled(false);
		//EventBus
		EventBus.getDefault().register(this);
		ListView friendListView = (ListView) findViewById(R.id.addfrendlist);
		friendAdapter = new FriendAdapter(this);
		// The list is created before the load task is queued, because the task appends into it on
		// the UI thread.
		friendList = new ArrayList<>();
		friendAdapter.setData(friendList);
		friendListView.setAdapter(friendAdapter);
		friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opening a profile needs a live connection; without one, only a disconnect toast
				// is shown.
				if (BeemService.isConnection()) {
					PersonalInfoActivity.startPersonalInfoActivity(AddFriendActivity.this, friendList.get(position)
							.getOther_jid());
				} else {
					Toast.makeText(AddFriendActivity.this, R.string.BeemBroadcastReceiverDisconnect, Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		// The DAO is created before the load task is queued, because the task reads through
		// friendDao.
		friendDao = new AddFriendDao(BeemApplication.getContext().getHelper());
		BeemApplication.getContext().getThreadPool().execute(new FriendLoadTask());
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// On back, this broadcasts the bsrs.push.message action before the normal finish.
		intent.setAction("bsrs.push.message");
		sendBroadcast(intent);
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in initView.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * EventBus calls this on the main thread, so the new request can go straight to index 0 of the
	 * shared list and appear as the first row.
	 */
	public void onEventMainThread(final AddFriendTable friend) {
		friendList.add(0, friend);
		friendAdapter.notifyDataSetChanged();
	}
}
