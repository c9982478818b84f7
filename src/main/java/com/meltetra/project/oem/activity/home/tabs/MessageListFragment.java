package com.meltetra.project.oem.activity.home.tabs;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsaria.framework2.core.BaseRequestFragment;
import com.meltetra.project.oem.BeemApplication;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.activity.AddFriendActivity;
import com.meltetra.project.oem.activity.ReqjoinActivity;
import com.meltetra.project.oem.activity.chat.PrivateChatActivity;
import com.meltetra.project.oem.activity.chat.RoomChatActivity;
import com.meltetra.project.oem.activity.webview.ApprovalActivity;
import com.meltetra.project.oem.activity.webview.EVotingActivity;
import com.meltetra.project.oem.activity.webview.NoticeActivity;
import com.meltetra.project.oem.database.ContactDao;
import com.meltetra.project.oem.database.MessageDao;
import com.meltetra.project.oem.database.OrmDatabaseHelper;
import com.meltetra.project.oem.database.table.RecentMessageTable;
import com.meltetra.project.oem.model.MsgCount;
import com.meltetra.project.oem.model.OfficeChangeModel;
import com.meltetra.project.oem.OrgRefreshEvent;
import com.meltetra.project.oem.utils.AvatarCache;
import com.meltetra.project.oem.utils.DateUtils;
import com.meltetra.project.oem.utils.PresenceCache;
import com.meltetra.project.oem.utils.UuidUtils;
import com.meltetra.project.oem.widget.SwipeListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.muc.HostedRoom;

public class MessageListFragment extends BaseRequestFragment implements
		LoaderCallbacks<List<RecentMessageTable>>, OnItemClickListener {
	private RecentMessageAdapter recentAdapter;
	private SwipeListView listView;
	private OrmDatabaseHelper dbHelper;
	private List<String> pendingJids = new ArrayList<String>(); // 请求加好友,加群
	private List<String> unreadJids = new ArrayList<String>(); // 未读消息

	public static MessageListFragment instance() {
		return new MessageListFragment();
	}

	public MessageListFragment() {
		super(R.layout.fragment_message);
	}

	/**
	 * Redraws rows so names and avatars reflect refreshed organization data; the null check covers
	 * events arriving before initViews.
	 */
	public void onEventMainThread(OrgRefreshEvent event) {
		if (recentAdapter != null)
			recentAdapter.notifyDataSetChanged();
	}

	/**
	 * pendingJids holds jids of add-friend and join-group requests waiting on the user; it drives
	 * the unread badge on notice-type rows and the overall MsgCount posted after the last row.
	 */
	public void onEventMainThread(OfficeChangeModel event) {
		if (event.getOperation() == OfficeChangeModel.OPERATION_TYPE.ADD) {
			pendingJids.add(event.getJid());
		} else {
			String jid = event.getJid();
			// Only one occurrence is removed, so a jid added twice needs two non-ADD events to
			// clear.
			if (pendingJids.contains(jid)) {
				pendingJids.remove(jid);
			}
		}
		// Unlike the handler above there is no null check, so this event must not arrive before
		// initViews has created the adapter.
		recentAdapter.notifyDataSetChanged();
	}

	@Override
	public void request() {

	}

	@Override
	public void onSuccess(String response) {

	}

	@Override
	protected void initViews(View view) {
		listView = (SwipeListView) view.findViewById(R.id.lv_message);
		listView.setOnItemClickListener(this);

		recentAdapter = new RecentMessageAdapter(getActivity());
		listView.setAdapter(recentAdapter);

		dbHelper = BeemApplication.getContext().getHelper();

		// Loader id 0 is the only loader here; initLoader reuses an existing loader across
		// configuration changes instead of starting a new query.
		getLoaderManager().initLoader(0, null, this);

		// Registered here and unregistered in onDestroy, so events can still arrive after the view
		// is destroyed.
		EventBus.getDefault().register(this);
	}

	@Override
	public Loader<List<RecentMessageTable>> onCreateLoader(int id, Bundle args) {
		return new MessageLoader(getActivity());
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		RecentMessageTable item = recentAdapter.getItem(position);
		final String jid = item.getJid();
		// 取消该jid上面的消息提示
		final NotificationManager nm = (NotificationManager) getActivity().getSystemService(
				Context.NOTIFICATION_SERVICE);
		// Chat notifications are keyed by the jid's hash code, so this id must match the one used
		// when the notification was posted.
		nm.cancel(jid.hashCode());
		final String type = item.getType();
		// 好友聊天
		if (type.equals("0")) {
			PrivateChatActivity.startPrivateChatActivity(getActivity(), jid,
					item.getUsername());
			// 通知公告聊天
		} else if (type.equals("3")) {
			Intent intent = new Intent(getActivity(), NoticeActivity.class);
			// Each notice type also has its own fixed notification id, cancelled in addition to
			// the jid-based one.
			nm.cancel(40001);
			startActivity(intent);
			// 加好友
		} else if (type.equals("4")) {
			nm.cancel(20000);
			startActivity(new Intent(getActivity(), AddFriendActivity.class));
			// 加群
		} else if (type.equals("5")) {
			nm.cancel(30000);
			startActivity(new Intent(getActivity(), ReqjoinActivity.class));
			// 审批
		} else if (type.equals("6")) {
			nm.cancel(40000);
			startActivity(new Intent(getActivity(), ApprovalActivity.class));
			// 电子投票
		} else if (type.equals("7")) {
			nm.cancel(40002);
			startActivity(new Intent(getActivity(), EVotingActivity.class));
		} else {
			// Every other type, including "1" and "2", opens a room chat and passes the type
			// through.
			RoomChatActivity.startRoomChatActivity(getActivity(), jid,
					item.getUsername(), item.getType());
		}
	}

	@Override
	public void onLoadFinished(Loader<List<RecentMessageTable>> loader,
			List<RecentMessageTable> data) {

		recentAdapter.setItems(data);

		if (isResumed()) {
		}
	}

	@Override
	public void onLoaderReset(Loader<List<RecentMessageTable>> loader) {
		// A null list clears the adapter's own list rather than keeping a reference to data the
		// loader has released.
		recentAdapter.setItems(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Loads the recent-message list off the main thread, caches the last result, and reloads when
	 * the content-change broadcast arrives or the configuration changes.
	 */
	private static class MessageLoader extends AsyncTaskLoader<List<RecentMessageTable>> {

		Context context;
		final ConfigChangeTracker configTracker = new ConfigChangeTracker();
		List<RecentMessageTable> data;
		ContentChangeReceiver receiver;

		public MessageLoader(Context context) {
			super(context);
			this.context = context;

		}

		/**
		 * Handles a request to pause the Loader.
		 */
		@Override
		protected void onStopLoading() {
			// Attempt to cancel the current load task if possible.
			cancelLoad();
		}

		/**
		 * Handles a request to completely reset the Loader.
		 */
		@Override
		protected void onReset() {
			super.onReset();

			// Ensure the loader is stopped
			onStopLoading();
			// Frees the cached result before dropping it, then unregisters the receiver so the
			// context no longer holds this loader.
			if (data != null) {
				onResultDelivered(data);
				data = null;
			}
			if (receiver != null) {
				getContext().unregisterReceiver(receiver);
				receiver = null;
			}
		}

		@Override
		protected void onStartLoading() {
			if (data != null) {
				// Deliver any previously loaded data immediately.
				deliverResult(data);
			}

			// Register a receiver to listen for when the data has changed.
			if (receiver == null) {
				// The receiver registers itself in its constructor, so creating it once while
				// receiver is null prevents a duplicate registration.
				receiver = new ContentChangeReceiver(this);
			}

			// Has something interesting in the configuration changed since
			// the last load?
			boolean configChange = configTracker
					.hasConfigChanged(getContext().getResources());

			// takeContentChanged also clears the flag, so a broadcast received while stopped
			// triggers exactly one reload when loading starts again.
			if (takeContentChanged() || data == null || configChange) {
				// If the data has changed since the last time it was loaded
				// or is not currently available, load it.
				forceLoad();
			}
		}

		@Override
		public void deliverResult(List<RecentMessageTable> data) {
			if (isReset()) {
				// An async query came in while the loader is stopped. We
				// don't need the result.
				if (data != null) {
					onResultDelivered(data);
				}
			}

			// The parameter hides the field, so newData is the new list, not the previous one.
			List<RecentMessageTable> newData = data;
			this.data = data;

			if (isStarted()) {
				// If the Loader is in a started state, deliver the results
				// to the
				// client. The superclass method does this for us.
				super.deliverResult(data);
			}

			if (newData != null) {
				onResultDelivered(newData);
			}
		}

		/**
		 * Release hook for a delivered or discarded list; it does nothing here.
		 */
		protected void onResultDelivered(List<RecentMessageTable> data) {
		}

		@Override
		public void onCanceled(List<RecentMessageTable> data) {
			super.onCanceled(data);

			onResultDelivered(data);
		}

		@Override
		public List<RecentMessageTable> loadInBackground() {

			ContactDao contactDao = new ContactDao(BeemApplication.getContext()
					.getHelper());

			// Runs on a worker thread with a new dao per load; the result becomes the list of
			// recent conversations.
			return contactDao.getContactList();

		}

	}

	/**
	 * Marks the loader's content as changed when a push message broadcast
	 * arrives.
	 */
	private static class ContentChangeReceiver extends BroadcastReceiver {
		/**
		 * The broadcast action must match the one sent after a row is deleted, or the list will
		 * not reload.
		 */
		final MessageLoader loader;

		public ContentChangeReceiver(MessageLoader loader) {
			this.loader = loader;
			IntentFilter filter = new IntentFilter();
			filter.addAction("bsrs.push.message");
			loader.getContext().registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			loader.onContentChanged();
		}
	}

	/**
	 * Reports whether density, locale, UI mode or screen layout changed since
	 * the last check.
	 */
	private static class ConfigChangeTracker {
		int densityDpi;
		final Configuration configuration = new Configuration();

		boolean hasConfigChanged(Resources resources) {
			int changed = configuration.updateFrom(resources.getConfiguration());
			// Density is compared separately because Configuration.updateFrom does not report it
			// through the masked flags.
			boolean densityChanged = densityDpi != resources.getDisplayMetrics().densityDpi;
			boolean hasConfigChanged = false;
			if (densityChanged
					|| (changed & (ActivityInfo.CONFIG_LOCALE
							| ActivityInfo.CONFIG_UI_MODE | ActivityInfo.CONFIG_SCREEN_LAYOUT)) != 0) {
				hasConfigChanged = true;
			}
			// The current density is saved after comparing, so the first call reports a change
			// whenever the stored value still differs from the device density.
			densityDpi = resources.getDisplayMetrics().densityDpi;
			return hasConfigChanged;
		}
	}

	public static class RecentViewHolder {
		private final RelativeLayout itemLeft;
		private final RelativeLayout itemRight;
		private final ImageView headPortrait;
		private final TextView usernameView;
		private final TextView contentView;
		private final TextView unreadCountView;
		private final TextView dateView;
		private final ImageView statusView;

		public RecentViewHolder(View view) {
			itemLeft = (RelativeLayout) view.findViewById(R.id.item_left);
			itemRight = (RelativeLayout) view.findViewById(R.id.item_right);
			headPortrait = (ImageView) view
					.findViewById(R.id.rencent_item_head_portrait);
			usernameView = (TextView) view.findViewById(R.id.rencent_item_username);
			contentView = (TextView) view.findViewById(R.id.rencent_item_test);
			unreadCountView = (TextView) view
					.findViewById(R.id.rencent_item_textimage_tv);
			dateView = (TextView) view.findViewById(R.id.rencent_item_date_tv);
			statusView = (ImageView) view.findViewById(R.id.contact_status);
		}
	}

	private class RecentMessageAdapter extends BaseAdapter {
		private List<RecentMessageTable> items = new ArrayList<RecentMessageTable>();
		private Context context;
		private LayoutInflater inflater;

		public RecentMessageAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Keeps the loader's list by reference rather than copying it; a null list clears in
		 * place.
		 */
		private void setItems(List<RecentMessageTable> items) {
			if (items == null) {
				this.items.clear();
			} else {
				this.items = items;
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public RecentMessageTable getItem(final int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// unreadJids is rebuilt during each pass over the rows, starting at the first row and
			// read after the last, so it is only accurate when the list draws rows 0 through the
			// end in order.
			if (position == 0)
				unreadJids.clear();
			RecentViewHolder holder = null;

			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.rencent_contact_item_activity, parent, false);
				holder = new RecentViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (RecentViewHolder) convertView.getTag();
			}

			// Resets any swiped-open state left on a reused row before the row is bound again.
			listView.hidden(convertView);

			LinearLayout.LayoutParams left_params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			holder.itemLeft.setLayoutParams(left_params);
			// The right-hand delete area is sized to the list's swipe width, while the left part
			// fills the row.
			LinearLayout.LayoutParams right_params = new LinearLayout.LayoutParams(
					listView.getRightViewWidth(),
					LinearLayout.LayoutParams.MATCH_PARENT);
			holder.itemRight.setLayoutParams(right_params);

			final RecentMessageTable recentMessage = getItem(position);
			final String jid = recentMessage.getJid();
			final String type = recentMessage.getType();

			holder.itemRight.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Deleting a row removes its pending request, deletes the record, and sends
					// the broadcast that makes the loader reload.
					if (pendingJids.contains(jid)) {
						pendingJids.remove(jid);
					}
					ContactDao contactDao = new ContactDao(BeemApplication
							.getContext().getHelper());
					contactDao.deleteByJid(jid);

					Intent intent = new Intent();
					intent.setAction("bsrs.push.message");
					BeemApplication.getContext().sendBroadcast(intent);
				}
			});

			// 设置最近聊天的时间
			String time = DateUtils.dateStrategy(recentMessage.getLastTime());
			holder.dateView.setText(time);
			// 设置群组聊天的用户名或者是单人聊天的名字
			holder.usernameView.setText(recentMessage.getUsername());
			// 设置聊天的内容
			final String content = recentMessage.getContent();
			holder.contentView.setText(content);

			if (type.equals("0")) {
				holder.statusView.setVisibility(View.VISIBLE);
			} else {
				holder.statusView.setVisibility(View.GONE);
			}
			
			// 设置各种通知消息
			if (type.equals("3")) {
				holder.headPortrait.setImageResource(R.drawable.notice_icon);
				holder.contentView.setText("您收到通知公告消息");
				holder.usernameView.setVisibility(View.GONE);
				// 判断是否有未读的消息
				if (pendingJids.contains(jid)) {
					holder.unreadCountView.setVisibility(View.VISIBLE);
				} else {
					holder.unreadCountView.setVisibility(View.GONE);
				}

			} else if (type.equals("4")) {
				holder.headPortrait
						.setImageResource(R.drawable.add_friends_icon);
				holder.contentView.setText("新的朋友");
				holder.usernameView.setVisibility(View.GONE);
				// 判断是否有未读的消息
				if (pendingJids.contains(jid)) {
					holder.unreadCountView.setVisibility(View.VISIBLE);
				} else {
					holder.unreadCountView.setVisibility(View.GONE);
				}
			} else if (type.equals("5")) {
				holder.headPortrait.setImageResource(R.drawable.reqjoin_icon);
				holder.contentView.setText("审批加群");
				holder.usernameView.setVisibility(View.GONE);
				// 判断是否有未读的消息
				if (pendingJids.contains(jid)) {
					holder.unreadCountView.setVisibility(View.VISIBLE);
				} else {
					holder.unreadCountView.setVisibility(View.GONE);
				}
			} else if (type.equals("6")) {
				holder.headPortrait.setImageResource(R.drawable.huixin_sp);
				holder.contentView.setText("您有新的审批需处理");
				holder.usernameView.setVisibility(View.GONE);
				// 判断是否有未读的消息
				if (pendingJids.contains(jid)) {
					holder.unreadCountView.setVisibility(View.VISIBLE);
				} else {
					holder.unreadCountView.setVisibility(View.GONE);
				}
			} else if (type.equals("7")) {
				holder.headPortrait.setImageResource(R.drawable.huixin_dztp);
				holder.contentView.setText("您有新的电子投票");
				holder.usernameView.setVisibility(View.GONE);
				// 判断是否有未读的消息
				if (pendingJids.contains(jid)) {
					holder.unreadCountView.setVisibility(View.VISIBLE);
				} else {
					holder.unreadCountView.setVisibility(View.GONE);
				}
			} else {
				// Chat rows query the database for unread and unsent messages while the row is
				// drawn.
				holder.usernameView.setVisibility(View.VISIBLE);
				// 设置未读消息的个数提示
				MessageDao messageDao = new MessageDao(BeemApplication.getContext()
						.getHelper());
				int unreadCount = messageDao.getUnreadMessage(jid).size();
				if (unreadCount != 0) {
					unreadJids.add(jid);
					holder.unreadCountView.setVisibility(View.VISIBLE);
					holder.unreadCountView.setText(String.valueOf(unreadCount));
				} else
					holder.unreadCountView.setVisibility(View.GONE);
				// 设置聊天的内容,没有发送的消息会有特定提示
				int unsendCount = messageDao.getUnsendMessage(jid).size();
				if (unsendCount != 0) {
					Drawable drawable = getResources().getDrawable(
							R.drawable.un_send_icon);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					holder.contentView.setCompoundDrawables(drawable, null,
							null, null);
					// The content text is set again in both branches so the unsent icon and the
					// text stay in step on reused rows.
					holder.contentView.setText(content);
				} else {
					holder.contentView.setCompoundDrawables(null, null, null,
							null);
					holder.contentView.setText(content);
				}
				if (type.equals("0")) {
					// 头像
					Bitmap bitmap = AvatarCache.getInstance().getAvatar(jid);
					holder.headPortrait.setImageBitmap(bitmap);
					
					// 设置好友在线状态
					int status = PresenceCache.getInstance().getPresence(jid);
					holder.statusView.setImageLevel(status);
					holder.statusView.setVisibility(View.VISIBLE);
				} else if (type.equals("1")) {
					HostedRoom room = UuidUtils.getConferenceTypeMap(jid);
					String conferencetype = null;
					if (room != null) {
						conferencetype = room.getConferencetype();
					}
					if (TextUtils.isEmpty(conferencetype)) {
						holder.headPortrait.setImageResource(R.drawable.multi);
					} else {
						// An unknown conference type leaves the previous icon on a reused row.
						switch (conferencetype) {
						case "0":
							holder.headPortrait
									.setImageResource(R.drawable.discuss_image);
							break;
						case "1":
							holder.headPortrait.setImageResource(R.drawable.multi);
							break;
						case "2":
							holder.headPortrait
									.setImageResource(R.drawable.multi_shuxing);
							break;
						}
					}
				} else if (type.equals("2")) {
					holder.headPortrait.setImageResource(R.drawable.discuss_image);
				}
			}

			// After the last row, posts whether any unread or pending items remain so the badge
			// elsewhere can update; an empty list posts nothing.
			if (position == getCount() - 1) {
				if (unreadJids.size() == 0 && pendingJids.size() == 0)
					EventBus.getDefault().post(
							new MsgCount(MsgCount.OPERATION_TYPE.REMOVE));
				else
					EventBus.getDefault().post(new MsgCount(MsgCount.OPERATION_TYPE.ADD));
			}
			return convertView;
		}
	}
}
