package com.meltetra.project.oem.activity;

import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsaria.framework2.ui.adapter.ViewHolder;
import com.meltetra.project.oem.BeemService;
import com.meltetra.project.oem.Participant;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.Roster;
import com.meltetra.project.oem.activity.chat.PrivateChatActivity;
import com.meltetra.project.oem.utils.UuidUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's friends (the roster), loaded once the service is bound and on pull-to-refresh;
 * tapping one opens the chat with them; the menu searches them.
 */
public class ContactListActivity extends BasePeopleActivity implements AdapterView.OnItemClickListener {

	private final List<Participant> contacts = new ArrayList<Participant>();
	private ContactAdapter adapter;
	private Roster roster;

	public ContactListActivity() {
		super(R.layout.activity_contact_list);
	}

	@Override
	public int getTitleName() {
		return R.string.contact_list;
	}

	@Override
	public void initView() {
		super.initView();
		ListView listView = (ListView) findViewById(R.id.contact_list);
		adapter = new ContactAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void initData() {
	}

	@Override
	protected void onServiceConnected() throws RemoteException {
		roster = service.getRoster();
		request();
	}

	@Override
	public void request() {
		if (roster != null && BeemService.isConnection()) {
			try {
				contacts.clear();
				contacts.addAll(roster.getContactList());
				adapter.notifyDataSetChanged();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		resetRefreshing();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.search_contacts).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (getString(R.string.search_contacts).contentEquals(item.getTitle())) {
			SearchActivity.startSearchActivity(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String jid = contacts.get(position).getJID();
		PrivateChatActivity.startPrivateChatActivity(this, jid, UuidUtils.getUsername(jid));
	}

	private class ContactAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Participant getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = ViewHolder.get(ContactListActivity.this, convertView, parent, R.layout.list_contact_item);
			TextView nameView = holder.getView(R.id.text_name);
			nameView.setText(UuidUtils.getUsername(getItem(position).getJID()));
			return holder.getConvertView();
		}
	}
}
