/*
 * Shows the stored requests to join group chats and lets the admin accept or refuse each one.
 * initView builds an empty adapter, loads the saved requests from JoinRequestDao on the app thread
 * pool and appends them on the UI thread; requests that arrive later over EventBus go to the top
 * of the list. Accepting first makes the user a member of the room through RoomManager. Either
 * answer then sets the row's status, queues a reply ChatMessage on a new ChatHelper connection and
 * saves the status in the background. Each reply is sent, and its connection unbound, when
 * onXmppOK fires for it.
 */
package com.meltetra.project.oem.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Pair;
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
import com.meltetra.project.oem.ChatMessage;
import com.meltetra.project.oem.IChat;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.database.JoinRequestDao;
import com.meltetra.project.oem.database.table.ReqJoinTable;
import com.meltetra.project.oem.model.OfficeChangeModel;
import com.meltetra.project.oem.service.RoomManager;
import com.meltetra.project.oem.utils.AvatarCache;
import com.meltetra.project.oem.utils.ChatHelper;
import com.meltetra.project.oem.utils.UserConfig;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import de.greenrobot.event.EventBus;

import org.jivesoftware.smack.util.StringUtils;

public class ReqjoinActivity extends BasePeopleActivity implements
ChatHelper.ChatListener{

	private ListView listView;
	private ReqjoinAdapter adapter;
	private JoinRequestDao reqjoinDao;
	private ChatHelper chatHelper;
	private ChatMessage pendingMessage;
	/**
	 * Each connection made with the reply it is to send, oldest first; the connections come up in
	 * the order they were bound, so a reply made before the last one connected is not lost.
	 */
	private final LinkedList<Pair<ChatHelper, ChatMessage>> pendingReplies = new LinkedList<Pair<ChatHelper, ChatMessage>>();
	/**
	 * connectChat builds the contact address from this. The click handler sets it from the clicked
	 * request just before each connection is made.
	 */
	private String otherJid = "";

	public ReqjoinActivity() {
		super(R.layout.activity_reqjoin);
	}

	//建立连接
	private void connectChat() {
		// A fresh ChatHelper is made for each reply, so several replies can be pending at once. It
		// is paired with pendingMessage, which the click handler must set, together with otherJid,
		// before calling here. bindSevice comes last, so the pair is already queued before binding
		// starts.
		chatHelper = new ChatHelper(this, ChatHelper.CHAT_TYPE.SINGLE_CHAT);
		chatHelper.setCharLisenter(this);
		// The contact URI has the form xmpp:user@host, with any resource part removed from
		// otherJid.
		StringBuffer strBuf = new StringBuffer("xmpp:").append(StringUtils.parseBareAddress(otherJid));
		chatHelper.refrenceContact(Uri.parse(strBuf.toString()));
		pendingReplies.add(Pair.create(chatHelper, pendingMessage));
		chatHelper.bindSevice();
	}

	private static class ViewHolder {
		private final TextView nameView;
		private final TextView groupView;
		private final ImageView headView;
		private final TextView resultView;
		private final ImageView acceptView;
		private final ImageView refuseView;

		public ViewHolder(View convertView) {
			nameView = (TextView) convertView.findViewById(R.id.text_reqjoin_username);
			groupView = (TextView) convertView.findViewById(R.id.text_reqjoin_groupname);
			resultView = (TextView) convertView.findViewById(R.id.text_reqjoin_result);
			acceptView = (ImageView) convertView.findViewById(R.id.btn_reqjoin_accept);
			refuseView = (ImageView) convertView.findViewById(R.id.btn_reqjoin_refuse);
			headView = (ImageView) convertView.findViewById(R.id.reqjoin_item_head_portrait);
		}
	}

	/**
	 * Saves a request's changed status off the UI thread, then redraws the list on the UI thread.
	 * The row already shows the new status because the click handler set it on the same object the
	 * adapter holds.
	 */
	private class UpdateStatusTask implements Runnable {

		private ReqJoinTable request;

		public UpdateStatusTask(ReqJoinTable request) {
			this.request = request;
		}

		public void run() {
			reqjoinDao.updateEntity(request);
			runOnUiThread(new Runnable() {
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}

	}

	/**
	 * Handles the accept and refuse buttons of one row and acts on the request that was bound to
	 * the row when it was drawn.
	 */
	private class ActionClickListener implements View.OnClickListener {

		private ReqJoinTable request;

		public ActionClickListener(ReqJoinTable request) {
			this.request = request;
		}

		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.btn_reqjoin_accept:
				try {
					// Accept does nothing while the service is not bound, so the status stays 0
					// and the buttons remain.
					if (service != null) {
						RoomManager manager = (RoomManager)service.GetMUC();
						// Grants the "member" affiliation in the request's group room before any
						// reply is built. A RemoteException here skips both the reply and the
						// status change.
						manager.changeAffiliationByAdmin(request.getOther_jid(), "member", request.getGroupjid());
						// Both answers build the same kind of message with setIsreqjoinrefuse set
						// to "1". Only the body text and the saved status (1 for accepted, 2 for
						// refused) differ. The body quotes the group name and includes the admin's
						// login name.
						pendingMessage = new ChatMessage(request.getOther_jid(), 200);
						pendingMessage.setIsreqjoinrefuse("1");
						pendingMessage.setBody("\""+request.getGroupname()+"\""+"管理员"+UserConfig.getLoginName()+"同意您加入该群组");
						request.setStatus(1);
						otherJid = request.getOther_jid();
						connectChat();
						BeemApplication.getContext().getThreadPool()
						.execute(new UpdateStatusTask(request));	
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			case R.id.btn_reqjoin_refuse:
				pendingMessage = new ChatMessage(request.getOther_jid(), 200);
				pendingMessage.setIsreqjoinrefuse("1");
				pendingMessage.setBody("\""+request.getGroupname()+"\""+"管理员"+UserConfig.getLoginName()+"拒绝您加入该群组");
				request.setStatus(2);
				otherJid = request.getOther_jid();
				connectChat();
				BeemApplication.getContext().getThreadPool()
				.execute(new UpdateStatusTask(request));
				break;
			default:
				break;
			}
		}
	}


	private class ReqjoinAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		/**
		 * LoadReqjoinTask and onEventMainThread change this list in place through getList. setData
		 * must run before the adapter is attached, because getCount reads the list.
		 */
		private List<ReqJoinTable> requests;

		public ReqjoinAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return requests.size();
		}

		@Override
		public ReqJoinTable getItem(int position) {
			return requests.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ReqJoinTable request =  getItem(position);
			ViewHolder holder;
			// Rows are recycled, and the ViewHolder kept as the tag saves repeated findViewById
			// calls.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_reqjoin_list, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.nameView.setText(request.getOther_loginname());
			holder.groupView.setText("申请加入"+request.getGroupname());
			String jid = StringUtils.parseBareAddress(request.getOther_jid());
			Bitmap avatar = AvatarCache.getInstance().getAvatar(jid);
			holder.headView.setImageBitmap(avatar);
			// Status 0 means pending and shows the two buttons. Any other status hides them and
			// shows a result: 1 reads as accepted, and every other value reads as refused.
			if (request.getStatus() == 0) {
				holder.acceptView.setVisibility(View.VISIBLE);
				holder.refuseView.setVisibility(View.VISIBLE);
				holder.resultView.setVisibility(View.GONE);
				// Listeners are bound again on every draw, because a recycled row may have
				// belonged to another request.
				holder.acceptView
				.setOnClickListener(new ActionClickListener(request));
				holder.refuseView
				.setOnClickListener(new ActionClickListener(request));
			} else {
				holder.acceptView.setVisibility(View.GONE);
				holder.refuseView.setVisibility(View.GONE);
				holder.resultView.setVisibility(View.VISIBLE);
				if (request.getStatus() == 1) {
					holder.resultView.setText(R.string.accept_addfriend_request);
				} else {
					holder.resultView.setText(R.string.refuse_addfriend_request);
				}
			}
			return convertView;
		}

		public void setData(List<ReqJoinTable> requests) {
			this.requests = requests;
		}

		public List<ReqJoinTable> getList() {
			return requests;
		}
	}

	@Override
	public int getTitleName() {
		return R.string.group_apply;
	}

	private class LoadReqjoinTask implements Runnable {

		public void run() {
			final List<ReqJoinTable> list = reqjoinDao.getReqJoinlist();
			// The adapter's list is changed on the UI thread only.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Appends instead of replacing, so requests that onEventMainThread added
					// before the load finished stay in the list.
					adapter.getList().addAll(list);
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void initView() {
		super.initView();
		EventBus.getDefault().post(
				new OfficeChangeModel("wiseucreqjoin", OfficeChangeModel.OPERATION_TYPE.REMOVE));
		refreshLayout.setEnabled(false);
		// Registered here and unregistered in onDestroy. While registered, onEventMainThread
		// receives each new ReqJoinTable on the main thread.
		EventBus.getDefault().register(this);
		listView = (ListView) findViewById(R.id.reqjoinlist);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Opening a profile needs a live connection; without one, a disconnected toast is
				// shown instead.
				if (BeemService.isConnection()) {
					PersonalInfoActivity.startPersonalInfoActivity(ReqjoinActivity.this,
							adapter.getList().get(position).getOther_jid());
				} else {
					Toast.makeText(ReqjoinActivity.this, R.string.BeemBroadcastReceiverDisconnect, Toast.LENGTH_SHORT).show();
				}
			}
		});

		adapter = new ReqjoinAdapter(this);

		List<ReqJoinTable> list = new ArrayList<ReqJoinTable>();
		adapter.setData(list);
		listView.setAdapter(adapter);
		// The DAO is created before the load task is queued, because the task reads it on a pool
		// thread.
		reqjoinDao = new JoinRequestDao(BeemApplication.getContext().getHelper());
		BeemApplication.getContext().getThreadPool()
		.execute(new LoadReqjoinTask());
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// Broadcasts the "bsrs.push.message" action before the normal back handling closes the
		// screen.
		intent.setAction("bsrs.push.message");
		sendBroadcast(intent);
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		EventBus.getDefault().unregister(this);
	}

	public void onEventMainThread(ReqJoinTable event) {
		// New requests go in at index 0, so the newest is shown first.
		adapter.getList().add(0, event);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onReceive(ChatMessage message) {

	}

	@Override
	public void onSended(ChatMessage message) {
	}

	@Override
	public void onStateChanged(IChat chat) {
	}

	@Override
	public void onXmppOK(IChat chat) {
		// Takes the oldest queued pair, since connections come up in the order they were bound.
		// Its helper sends the reply and then unbinds, so each connection carries one message.
		Pair<ChatHelper, ChatMessage> reply = pendingReplies.poll();
		reply.first.sendMassage(reply.second);
		reply.first.unbindService();
	}
}
