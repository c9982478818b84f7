/*
 * Adapts a list of hosted chat rooms for a ListView, showing each room's name, subject and an icon
 * chosen by its conference type. The adapter works on the list given to setData directly, so
 * addToList, clearList and updateList change the caller's list too. setData must come before any
 * of them and before the list is shown.
 */
package com.meltetra.project.oem.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltetra.project.oem.R;

import java.util.List;

import org.jivesoftware.smackx.muc.HostedRoom;

public class RoomListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<HostedRoom> rooms;

	public RoomListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void addToList(List<HostedRoom> entities) {
		rooms.addAll(entities);
	}

	public void clearList() {
		rooms.clear();
	}

	@Override
	public int getCount() {
		return rooms.size();
	}

	@Override
	public HostedRoom getItem(int position) {
		return rooms.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the list the adapter works on, the same object given to setData.
	 */
	public List<HostedRoom> getRoomList() {
		return rooms;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HostedRoom room = getItem(position);

		View view;
		RoomItemViewHolder holder;
		if (convertView == null) {
			view = inflater.inflate(R.layout.list_group_item, parent, false);

			holder = new RoomItemViewHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (RoomItemViewHolder) view.getTag();
		}

		String type = room.getConferencetype();

		// Types 0, 1 and 2 each set a drawable. Any other value sets no image, so a recycled row
		// keeps the icon it showed last.
		if (type.equals("0")) {
			holder.icon.setImageResource(R.drawable.discuss_image);
		} else if (type.equals("1")) {
			holder.icon.setImageResource(R.drawable.multi);
		} else if (type.equals("2")) {
			holder.icon.setImageResource(R.drawable.multi_shuxing);
		}
		holder.titleView.setText(room.getName());
		holder.describeView.setText(room.getSubject());
		return view;
	}

	public void setData(List<HostedRoom> newRooms) {
		rooms = newRooms;
	}

	/**
	 * Clears and refills the same list object rather than replacing it. notifyDataSetChanged is
	 * not called here, so callers must call it.
	 */
	public void updateList(List<HostedRoom> entities) {
		clearList();
		addToList(entities);
	}

	private static class RoomItemViewHolder {
		private final TextView titleView;
		private final TextView describeView;
		private final ImageView icon;

		public RoomItemViewHolder(View view) {
			icon = (ImageView) view.findViewById(R.id.group_image);
			titleView = (TextView) view.findViewById(R.id.text_title);
			describeView = (TextView) view.findViewById(R.id.text_describe);
		}
	}
}
