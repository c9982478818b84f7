/*
 * Searches public rooms by name through the inherited mucService, shows them ten per page in a
 * SuperListview, and lets the user open a joined room or ask to join one. The search button loads
 * rows 1 to 10; load-more and pull-to-refresh wait 3 s on a Handler and then fetch the next page
 * or reload the first. A join request goes to the owner first and then to each admin, one at a
 * time: each ChatHelper binding ends in onXmppOK, which sends the current message, unbinds and
 * starts the next one until pendingCount reaches zero. Every list change ends with message 0 on
 * refreshHandler, which tells the adapter to redraw.
 */
package com.meltetra.project.oem.activity.search;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsaria.framework2.ui.superlistview.OnMoreListener;
import com.ralsaria.framework2.ui.superlistview.SuperListview;
import com.meltetra.project.oem.ChatMessage;
import com.meltetra.project.oem.IChat;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.adapter.RoomListAdapter;
import com.meltetra.project.oem.activity.chat.RoomChatActivity;
import com.meltetra.project.oem.utils.ChatHelper;
import com.meltetra.project.oem.utils.DialogUtils;
import com.meltetra.project.oem.utils.UuidUtils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.ReqGroup;
import org.jivesoftware.smackx.muc.HostedRoom;

/**
 * 搜索群组界面
 *
 */
public class SearchAllGroupFragment extends MucServiceFragment implements AdapterView.OnItemClickListener, OnMoreListener,
		ChatHelper.ChatListener
{
	/**
	 * 搜索框
	 */
	private TextView searchEdit;
	/**
	 * 清除搜索框
	 */
	private ImageView deleteButton;
	/**
	 * 搜索按钮
	 */
	private TextView startButton;
	/**
	 * 搜索群组列表
	 */
	private SuperListview listView;
	/**
	 * 群组列表
	 */
	private RoomListAdapter adapter;

	/**
	 * Only message 0 is handled: it makes the adapter redraw.
	 */
	private Handler refreshHandler;
	/**
	 * 没有更多数据
	 */
	private boolean noMoreData = false;
	/**
	 * 查找的数据
	 */
	private String searchText = "";
	/**
	 * 目标jid
	 */
	private String targetJid = "";
	/**
	 * 待发送的入群申请数量
	 */
	private int pendingCount = 0;
	/**
	 * 群管理员列表
	 */
	private List<String> adminList = new ArrayList<String>();
	/**
	 * 聊天信息
	 */
	private ChatMessage joinMessage;
	/**
	 * 入群申请处理对象
	 */
	private ReqGroup groupRequest;
	/**
	 * 聊天连接器
	 */
	private ChatHelper chatHelper;

	public SearchAllGroupFragment()
	{
		super(R.layout.fragment_search_all_group);
	}

	/**
	 * 连接目标联系人，连接成功后发送加入申请
	 */
	private void sendJoinRequest()
	{
		// A new ChatHelper is made for each recipient; when it is ready it calls onXmppOK on this
		// fragment, which sends joinMessage.
		chatHelper = new ChatHelper(getActivity(), ChatHelper.CHAT_TYPE.SINGLE_CHAT);
		chatHelper.setCharLisenter(this);
		StringBuffer targetUri = new StringBuffer("xmpp:");
		// The resource part is dropped, so "user@host/res" becomes "xmpp:user@host".
		Uri uri = Uri.parse(targetUri.append(StringUtils.parseBareAddress(targetJid)).toString());
		chatHelper.refrenceContact(uri);
		chatHelper.bindSevice();
	}

	/**
	 * 隐藏键盘
	 */
	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// The search box's window is the screen's, whether or not a view has focus.
		if (imm.isActive())
		{
			imm.hideSoftInputFromWindow(searchEdit.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void initViews(View view)
	{
		super.initViews(view);
		// The base swipe layout is switched off; the list's own swipe view is passed to
		// setupSwipeRefresh below instead.
		swipeRefreshLayout.setEnabled(false);

		listView = (SuperListview) view.findViewById(R.id.refresh_list);
		listView.setOnItemClickListener(this);
		listView.setRefreshListener(this);
		listView.setOnMoreListener(this);

		setupSwipeRefresh(listView.getSwipeToRefresh());

		startButton = (TextView) view.findViewById(R.id.search_start);
		startButton.setOnClickListener(this);
		searchEdit = (TextView) view.findViewById(R.id.search_edit);
		searchEdit.addTextChangedListener(new SearchAllGroupTextWatcher());

		deleteButton = (ImageView) view.findViewById(R.id.ImageButtondelete);
		deleteButton.setOnClickListener(this);

		refreshHandler = new SearchAllGroupHandler(this);
		adapter = new RoomListAdapter(getActivity());
		// The adapter starts with an empty list, so clearList and addToList work before the first
		// search.
		adapter.setData(new ArrayList<HostedRoom>());
		listView.setAdapter(adapter);

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.search_start:
			hideKeyboard();
			// mucService is null until the service connects or after it disconnects; then nothing
			// is searched.
			if (mucService == null)
			{
				break;
			}
			adapter.clearList();
			// A new search may load all its pages again.
			noMoreData = false;

			// Spaces anywhere are removed, so "my group" is searched as "mygroup".
			String searchString = searchEdit.getText().toString().replace(" ", "");
			// The result of this first call is not used; the page of rows "1" to "10" for the
			// search string comes from the next call.
			mucService.getRooms(true, true, null, null, null);
			List<HostedRoom> rooms = mucService.getRooms(true, false, "1", "10", searchString);
			adapter.addToList(rooms);
			refreshHandler.sendEmptyMessage(0);
			break;
		case R.id.ImageButtondelete:
			searchEdit.setText("");
			break;
		default:
			break;
		}
	}

	/**
	 * 搜索处理
	 *
	 */
	private static class SearchAllGroupHandler extends Handler
	{
		/**
		 * 群搜索视图
		 */
		private SearchAllGroupFragment fragment;

		/**
		 * The handler is static and holds the fragment directly.
		 */
		public SearchAllGroupHandler(SearchAllGroupFragment fragment)
		{
			this.fragment = fragment;
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				fragment.adapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
		}
	}

	private class SearchAllGroupTextWatcher implements TextWatcher
	{

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Text that is empty or made only of spaces hides the clear button.
			if (s.toString().replace(" ", "").length() == 0)
			{
				deleteButton.setVisibility(View.GONE);
			}
			else
			{
				deleteButton.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		@Override
		public void afterTextChanged(Editable s)
		{

		}

	}

	/**
	 * 点击之后进入群聊或申请加入
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// position indexes the adapter's room list, which follows the order the rows were added.
		final HostedRoom room = adapter.getRoomList().get(position);
		// Joined rooms open directly: conferencetype "0" gives room type "2", and any other value
		// gives "1".
		if (UuidUtils.isJoinRoom(room.getJid()))
		{
			String roomType = room.getConferencetype().equals("0") ? "2" : "1";
			RoomChatActivity.startRoomChatActivity(getActivity(), room.getJid(), room.getName(), roomType);
		}
		else
		{
			// Rooms with conferencetype "2" cannot be joined; any other room asks for confirmation
			// first.
			if (room.getConferencetype().equals("2"))
			{
				Toast.makeText(getActivity(), R.string.cannot_join_attribute_group, Toast.LENGTH_SHORT).show();
			}
			else
			{
				DialogUtils.showDialog(getActivity(), R.string.warning, R.string.sure_join_group, R.string.cancel, R.string.sure,
						new JoinGroupClickListener(room));
			}
		}
	}

	/**
	 * 入群处理
	 *
	 */
	private class JoinGroupClickListener implements DialogInterface.OnClickListener
	{
		private HostedRoom room;

		public JoinGroupClickListener(HostedRoom room)
		{
			this.room = room;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// The owner is the first to receive the request; the admins follow through onXmppOK.
			targetJid = room.getOwner();
			Toast.makeText(getActivity(), "已发送加群申请", Toast.LENGTH_SHORT).show();
			joinMessage = new ChatMessage(targetJid, 500);
			joinMessage.setBody("申请加入");
			groupRequest = new ReqGroup();
			groupRequest.setGroupjid(room.getJid());
			groupRequest.setGroupname(room.getName());
			joinMessage.setmReqGroupNode(groupRequest);
			sendJoinRequest();
			// This is one request per admin plus one for the owner. For example, with 2 admins it
			// is 3: owner, then adminList[1], then adminList[0].
			pendingCount = room.getAdminlist().size() + 1;
			adminList = room.getAdminlist();
		}
	}

	@Override
	public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos)
	{
		// This local copy hides the field of the same name and keeps the text as it was when
		// load-more was asked.
		final String searchText = searchEdit.getText().toString().replace(" ", "");

		final int count = adapter.getCount();
		// A count that is a multiple of 10 means the last page was full. For example, count 20
		// asks for rows "21" to "30", and count 0 asks for "1" to "10". For count 25 the spinner
		// is only hidden after the delay.
		if (count % 10 == 0 && !noMoreData)
		{
			new Handler().postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					// Without the service (see onClick) only the spinner is hidden.
					if (mucService == null)
					{
						resetLoadMore();
						return;
					}
					List<HostedRoom> rooms = mucService.getRooms(true, false, String.valueOf((count / 10) * 10 + 1), String.valueOf((count / 10 + 1) * 10), searchText);
					// An empty page sets noMoreData, which stops all later load-more requests
					// until a new search or refresh.
					if (rooms.size() == 0)
					{
						noMoreData = true;
					}
					adapter.addToList(rooms);
					resetLoadMore();
					refreshHandler.sendEmptyMessage(0);
				}
			}, 3000);
		}
		else
		{
			new Handler().postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					resetLoadMore();
				}
			}, 3000);
		}
	}

	/**
	 * 装载更多的控件控制
	 */
	@Override
	public void resetLoadMore()
	{
		// The spinner is hidden only while a load-more is running.
		if (listView.isLoadingMore())
		{
			listView.hideMoreProgress();
		}
	}

	/**
	 * 刷新滚动监听
	 */
	@Override
	public void resetRefreshing()
	{
		// The pull spinner is stopped only if it is showing.
		if (listView.getSwipeToRefresh().isRefreshing())
		{
			listView.getSwipeToRefresh().setRefreshing(false);
		}
	}

	@Override
	public void request()
	{
		// The search text is read now, not when the delayed task runs.
		final String searchText = searchEdit.getText().toString().replace(" ", "");
		// Refreshing always reloads the first page, rows "1" to "10", replacing the list after a 3
		// s delay; its later pages may load again.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Without the service (see onClick) only the spinner is stopped.
				if (mucService == null)
				{
					resetRefreshing();
					return;
				}
				noMoreData = false;
				List<HostedRoom> rooms = mucService.getRooms(true, false, "1", "10", searchText);
				// updateList replaces the list, unlike addToList, which appends to it.
				adapter.updateList(rooms);
				refreshHandler.sendEmptyMessage(0);
				resetRefreshing();
			}
		}, 3000);
	}

	/**
	 * 读取消息监听
	 */
	@Override
	public void onReceive(ChatMessage message)
	{

	}

	@Override
	public void onStateChanged(IChat chat)
	{

	}

	/**
	 * 发送消息监听
	 */
	@Override
	public void onSended(ChatMessage message)
	{

	}

	/**
	 * synchronized keeps these updates to pendingCount, targetJid and joinMessage from overlapping
	 * on this fragment.
	 */
	@Override
	public synchronized void onXmppOK(IChat chat)
	{
		chatHelper.sendMassage(joinMessage);
		chatHelper.unbindService();
		pendingCount--;
		if (pendingCount > 0)
		{
			// This walks adminList from the last admin to the first: with pendingCount at 3, it
			// drops to 2 and picks adminList[1], then to 1 and picks adminList[0], then to 0 and
			// stops.
			targetJid = adminList.get(pendingCount - 1);
			joinMessage = new ChatMessage(targetJid, 500);
			joinMessage.setBody("申请加入");
			// The same groupRequest, naming the room, is attached to each admin's message.
			joinMessage.setmReqGroupNode(groupRequest);
			sendJoinRequest();
		}
	}
}
