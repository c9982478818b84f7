/*
 * Searches the roster as the user types and opens a private chat with the chosen contact. The
 * roster manager arrives only in onServiceConnected, and until then typing has no effect. Each
 * text change asks RosterManager.SearchItems for matches to the trimmed, lowercased text and
 * replaces the adapter's whole list; an empty query empties it. The clear button empties the text
 * box, which in turn clears the results through the watcher.
 */
package com.meltetra.project.oem.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsaria.framework2.ui.adapter.ViewHolder;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.activity.chat.PrivateChatActivity;
import com.meltetra.project.oem.service.RosterManager;
import com.meltetra.project.oem.utils.AvatarCache;
import com.meltetra.project.oem.utils.SearchItemInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;

public class SearchActivity extends BasePeopleActivity implements
		AdapterView.OnItemClickListener {

	private SearchAdapter searchAdapter;
	private RosterManager roster;
	private ImageView clearButton;
	private EditText searchEdit;

	public SearchActivity() {
		super(R.layout.activity_search);
	}

	public static void startSearchActivity(Context context) {
		Intent intent = new Intent(context, SearchActivity.class);
		context.startActivity(intent);
	}

	@Override
	public int getTitleName() {
		return R.string.search_contacts;
	}

	@Override
	public void initView() {
		super.initView();
		refreshLayout.setEnabled(false);
		searchEdit = (EditText) findViewById(R.id.selectEdit);
		searchEdit.addTextChangedListener(new SearchTextWatcher());
		ListView contactListView = (ListView) findViewById(R.id.search_contactview);
		contactListView.setOnItemClickListener(this);
		searchAdapter = new SearchAdapter(this);
		contactListView.setAdapter(searchAdapter);
		clearButton = (ImageView) findViewById(R.id.ImageButtondelete);
		// Both this button and the cancel button route to this activity's onClick.
		clearButton.setOnClickListener(this);
		findViewById(R.id.search_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ImageButtondelete:
			// Clearing the text fires the watcher with an empty string, which hides this button
			// and empties the results.
			searchEdit.getText().clear();
			break;
		case R.id.search_cancel:
			finish();
		default:
			break;
		}
	}

	private class SearchTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Text typed before the roster is set is ignored.
			if (roster == null) {
				return;
			}
			String text = s.toString().trim();
			// Input made only of spaces trims to empty and counts as no query.
			if (text.length() == 0) {
				clearButton.setVisibility(View.GONE);
				searchAdapter.clear();
				return;
			}
			clearButton.setVisibility(View.VISIBLE);
			// Lowercased with a fixed locale, so the query does not depend on the device language.
			String search = text.toLowerCase(Locale.CHINA);
			List<SearchItemInfo> searchItems = new ArrayList<SearchItemInfo>();
			roster.SearchItems(searchItems, search);
			// Either branch leaves only the current matches on screen.
			if (searchItems.isEmpty()) {
				searchAdapter.clear();
			}else {
				searchAdapter.addItem(searchItems);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	private class SearchAdapter extends BaseAdapter {

		private List<SearchItemInfo> items = new ArrayList<SearchItemInfo>();
		private Context context;

		public SearchAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Replaces the whole list with the new matches and redraws it.
		 */
		public void addItem(List<SearchItemInfo> newItems) {
			items.clear();
			items.addAll(newItems);
			notifyDataSetChanged();
		}

		public void clear() {
			items.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public SearchItemInfo getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = ViewHolder.get(context, convertView,
					parent, R.layout.list_contact_item);
			ImageView photoView = holder.getView(R.id.iv_photo);
			TextView nameView = holder.getView(R.id.text_name);
			SearchItemInfo info = items.get(position);
			nameView.setText(info.strDisplay);
			// The avatar is looked up by bare JID, so a resource part in strJID does not change
			// the cache key.
			String jid = StringUtils.parseBareAddress(info.strJID);
			Bitmap bitmap = AvatarCache.getInstance().getAvatar(jid);
			photoView.setImageBitmap(bitmap);
			return holder.getConvertView();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes the adapter's current list, so the chat opens with the JID and
		// display name shown in that row.
		SearchItemInfo info = searchAdapter.getItem(position);
		PrivateChatActivity.startPrivateChatActivity(this, info.strJID, info.strDisplay);
	}

	@Override
	protected void onServiceConnected() throws RemoteException {
		// Sets the roster that SearchTextWatcher needs; every text change before this call is
		// ignored.
		this.roster = (RosterManager) service.getRoster();
	}
}
