/*
 * Filters the rooms that MucServiceFragment already loaded, with no new server query, matching the
 * search text against the room name, the full pinyin or the pinyin initials. The search button and
 * pull-to-refresh both call filterRooms, which rebuilds results, adds them to the cleared adapter
 * and then sends message 0 so the adapter redraws. Tapping a result opens that room's chat.
 */
package com.meltetra.project.oem.activity.search;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltetra.project.oem.R;
import com.meltetra.project.oem.adapter.RoomListAdapter;
import com.meltetra.project.oem.activity.chat.RoomChatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smackx.muc.HostedRoom;

/**
 * 搜索群组界面
 *
 */
public class SearchGroupFragment extends MucServiceFragment implements AdapterView.OnItemClickListener
{
	/**
	 * 搜索文本框
	 */
	private TextView searchEdit;
	/**
	 * 清除文本按钮
	 */
	private ImageView deleteButton;
	/**
	 * 开始查找按钮
	 */
	private TextView searchButton;
	/**
	 * 查找到的群聊列表
	 */
	private ListView listView;
	/**
	 * 搜索结果
	 */
	private List<HostedRoom> results;
	private Handler refreshHandler;
	/**
	 * 群聊列表的数据适配器
	 */
	private RoomListAdapter adapter;

	/**
	 * 实例化一个 群聊搜索
	 */
	public SearchGroupFragment()
	{
		super(R.layout.fragment_search);
	}

	@Override
	protected void initViews(View view)
	{
		super.initViews(view);
		listView = (ListView) view.findViewById(R.id.list_searchlist);
		listView.setOnItemClickListener(this);
		searchButton = (TextView) view.findViewById(R.id.search_start);
		searchButton.setOnClickListener(this);
		searchEdit = (TextView) view.findViewById(R.id.search_edit);
		searchEdit.addTextChangedListener(new SearchGroupTextWatcher());
		deleteButton = (ImageView) view.findViewById(R.id.ImageButtondelete);
		deleteButton.setOnClickListener(this);

		// Message 0 on this handler is the only one handled: it redraws the adapter.
		refreshHandler = new SearchGroupHandler(this);
		adapter = new RoomListAdapter(getActivity());
		// results is reused and cleared at the start of each filterRooms call.
		results = new ArrayList<HostedRoom>();
		adapter.setData(new ArrayList<HostedRoom>());
		listView.setAdapter(adapter);

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.search_start:
			filterRooms();
			break;
		case R.id.ImageButtondelete:
			searchEdit.setText("");
			break;
		}
	}

	private static class SearchGroupHandler extends Handler
	{
		private SearchGroupFragment fragment;

		public SearchGroupHandler(SearchGroupFragment fragment)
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

	/**
	 * 根据输入内容显示或隐藏清除按钮
	 * 
	 * @see TextWatcher
	 */
	private class SearchGroupTextWatcher implements TextWatcher
	{

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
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
	 * 隐藏虚拟键盘
	 * 
	 */
	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (imm.isActive())
		{
			imm.hideSoftInputFromWindow(searchEdit.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 按名称或拼音在已有的群中查找
	 * 
	 */
	private void filterRooms()
	{
		hideKeyboard();
		adapter.clearList();
		results.clear();
		for (HostedRoom room : rooms)
		{
			String roomName = room.getName();
			String roomPinyin = room.getmPinyin();
			String roomPinyinShort = room.getmPinyinShort();
			// The search text is rebuilt for each room, with spaces removed and letters lowercased
			// using the Chinese locale.
			String searchStr = searchEdit.getText().toString().replace(" ", "").toLowerCase(Locale.CHINA);
			// Empty input is contained in any name, so it matches here and the [0] lookup below
			// never sees an empty array.
			if (roomName.contains(searchStr))
			{
				results.add(room);
				continue;
			}
			else if (roomPinyinShort.indexOf(searchStr.toCharArray()[0]) != -1)
			{
				if (roomPinyin.contains(searchStr))
				{
					results.add(room);
					continue;
				}
			}
			// This also catches input typed as initials: "jq" is found in "bjq".
			if (roomPinyinShort.contains(searchStr))
			{
				results.add(room);
				continue;
			}
		}
		adapter.addToList(results);
		refreshHandler.sendEmptyMessage(0);
	}

	/**
	 * 群点击处理
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// conferencetype "0" maps to room type "2", and any other value maps to "1", the same
		// mapping SearchAllGroupFragment uses.
		HostedRoom room = adapter.getRoomList().get(position);
		String roomType = room.getConferencetype().equals("0") ? "2" : "1";
		RoomChatActivity.startRoomChatActivity(getActivity(), room.getJid(), room.getName(), roomType);
	}

	@Override
	public void onRefresh()
	{
		// A refresh only filters the rooms already loaded again, so the spinner is stopped at
		// once.
		super.onRefresh();
		filterRooms();
		swipeRefreshLayout.setRefreshing(false);
	}
}
