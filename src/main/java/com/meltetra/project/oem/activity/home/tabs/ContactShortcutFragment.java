package com.meltetra.project.oem.activity.home.tabs;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsaria.framework2.core.BaseListFragment;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.activity.ContactListActivity;
import com.meltetra.project.oem.activity.GroupActivity;
import com.meltetra.project.oem.activity.org.OrganizationalStructureActivity;
import com.meltetra.project.oem.model.ContactItem;

import java.util.ArrayList;
import java.util.List;

public class ContactShortcutFragment extends BaseListFragment {
	private ShortcutAdapter adapter;

	@Override
	public void request() {
	}

	@Override
	public void onSuccess(String response) {
	}

	@Override
	protected void initViews(View view) {
		super.initViews(view);
		// Pull-to-refresh is turned off because the shortcut list is fixed and request() loads
		// nothing.
		listView.getSwipeToRefresh().setEnabled(false);
		adapter = new ShortcutAdapter(buildShortcuts());
		listView.setAdapter(adapter);
	}

	/**
	 * Builds one shortcut per entry of three parallel arrays; the arrays must stay the same length
	 * and in the same order, or labels, icons and targets pair up wrongly or indexing throws.
	 */
	private List<ContactItem> buildShortcuts() {
		List<ContactItem> items = new ArrayList<ContactItem>();
		String[] textArray = { "好友", "组织架构", "群组" };
		int[] drawableArray = { R.drawable.mip_add_friend,
				R.drawable.mip_org_frame, R.drawable.mip_coup };
		Class<?>[] activityArray = { ContactListActivity.class,
				OrganizationalStructureActivity.class, GroupActivity.class };

		for (int i = 0; i < textArray.length; i++) {
			ContactItem item = new ContactItem();
			item.setType("1type");
			item.setLine(false); // 不画线
			item.setmLabel(textArray[i]);
			item.setDrawableResId(drawableArray[i]);
			item.setToActivity(activityArray[i]);
			items.add(item);
		}
		return items;
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// The adapter's items are built once and never change, so position maps straight onto the
		// array order: 0 friends, 1 organization, 2 groups.
		ContactItem item = adapter.getItem(position);
		Intent intent = new Intent(getActivity(), item.getToActivity());
		startActivity(intent);
	}

	public static ContactShortcutFragment instance() {
		return new ContactShortcutFragment();
	}

	/**
	 * Read-only adapter over the fixed shortcut list; getItemId returns the position because the
	 * items carry no id of their own.
	 */
	private class ShortcutAdapter extends BaseAdapter {
		private List<ContactItem> items;

		public ShortcutAdapter(List<ContactItem> items) {
			super();
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public ContactItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ShortcutViewHolder holder = null;

			// Rows are inflated once and reused through the holder stored in the tag, so every
			// field set below must be set on each call.
			if (convertView == null) {
				convertView = LayoutInflater.from(ContactShortcutFragment.this.getActivity()).inflate(
						R.layout.message_list, parent, false);
				holder = new ShortcutViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ShortcutViewHolder) convertView.getTag();
			}

			ContactItem item = getItem(position);
			holder.iconView.setImageResource(item.getDrawableResId());
			holder.nameView.setText(item.getmLabel());
			return convertView;
		}
	}

	private static class ShortcutViewHolder {
		private final ImageView iconView;
		private final TextView nameView;

		public ShortcutViewHolder(View view) {
			iconView = (ImageView) view.findViewById(R.id.iv_icon);
			nameView = (TextView) view.findViewById(R.id.tv_name);
		}
	}
}
