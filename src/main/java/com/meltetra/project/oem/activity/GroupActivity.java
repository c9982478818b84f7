/*
 * Lists the chat rooms of the user in an animated expandable list split into two sections. Rooms
 * come from the RoomManager obtained in onServiceConnected; until then buildGroups yields both
 * sections empty. refreshRooms rebuilds the sections through buildGroups and hands them to
 * RoomListAdapter. It runs on service connect, on request, and when a started chat or create
 * screen returns RESULT_OK. Tapping a section header toggles it with animation, tapping a room
 * opens its chat, and the overflow menu starts group creation.
 */
package com.meltetra.project.oem.activity;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltetra.project.oem.BeemService;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.activity.chat.RoomChatActivity;
import com.meltetra.project.oem.service.RoomManager;
import com.meltetra.project.oem.utils.UserConfig;
import com.meltetra.project.oem.widget.AnimatedExpandableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smackx.muc.HostedRoom;

public class GroupActivity extends BasePeopleActivity implements
        ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

    /**
     * One request code is shared by the chat and create screens, so a RESULT_OK from either one
     * triggers a reload.
     */
    private final int requestCode = 1;
    private AnimatedExpandableListView listView;
    private RoomListAdapter adapter;
    /**
     * Null until onServiceConnected. buildGroups checks it, so the list can be shown before the
     * service binds.
     */
    private RoomManager roomService = null;

    public GroupActivity() {
        super(R.layout.activity_group);
    }

    @Override
    public int getTitleName() {
        return R.string.group_title;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        super.initView();
        findViewById(R.id.group_skipto_search).setOnClickListener(this);

        listView = (AnimatedExpandableListView) findViewById(R.id.group_list);
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);

        // 准备数据
        adapter = new RoomListAdapter(this);
        // roomService is still null here, so this fills in only the two section headers, each with
        // a count of 0.
        adapter.updateData(buildGroups());
        listView.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) return;

        // The parameter shadows the field, hence the qualified GroupActivity.this reference.
        if (requestCode == GroupActivity.this.requestCode) {
            refreshRooms();
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {
        HostedRoom room = adapter.getChild(groupPosition, childPosition);
        if (room != null) {
            // Maps the room's type for the chat screen. Type "0", the discussion section's type,
            // becomes "2"; every other type, including "1" and "2", becomes "1".
            String conferenceType = "1";
            if (room.getConferencetype().equals("0")) {
                conferenceType = "2";
            }

            RoomChatActivity.startRoomChatActivityForResult(this, room.getJid(), room.getName(), conferenceType, requestCode);
        }
        // Returning false leaves the click unconsumed by this listener.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_skipto_search:
                SearchGroupActivity.startSearchGroupActivity(this);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // onOptionsItemSelected matches items by these exact titles, so a change here must be made
        // there too.
        SubMenu more = menu.addSubMenu("更多");
        more.add("创建群");
        more.add("创建组");

        MenuItem item = more.getItem();
        // The submenu's own item carries the icon, so both entries show under one action button
        // when there is room.
        item.setIcon(R.drawable.btn_more_selector).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
                                int groupPosition, long id) {
        if (listView.isGroupExpanded(groupPosition)) {
            listView.collapseGroupWithAnimation(groupPosition);
        } else {
            listView.expandGroupWithAnimation(groupPosition);
        }
        // Returning true tells the list the click is handled, so its built-in expand or collapse
        // does not also run alongside the animated one.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // "创建群" opens creation with type "1" and returns true without calling super. Any other
        // item goes to the base class, whose answer is returned; "创建组" additionally opens creation
        // with type "0" first.
        if ("创建群".equals(item.getTitleCondensed())) {
            CreateGroupActivity.startCreateGroupActivityForResult(this, "1", requestCode);
        } else {
            if ("创建组".equals(item.getTitleCondensed())) {
                CreateGroupActivity.startCreateGroupActivityForResult(this, "0", requestCode);
            }
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onServiceConnected() throws RemoteException {
        // Kept in a field so later refreshes reuse this manager.
        roomService = (RoomManager) service.GetMUC();
        refreshRooms();
    }

    @Override
    public void request() {
        refreshRooms();
    }

    private void refreshRooms() {
        // Without a connection the list keeps its old data; the refresh indicator is still reset.
        if (!BeemService.isConnection()) {
            resetRefreshing();
            return;
        }
        adapter.updateData(buildGroups());
        resetRefreshing();
    }

    /**
     * Always returns exactly two sections: the group section at position 0 and the discussion
     * section at position 1, whether or not any rooms exist. Each room is placed by its conference
     * type: "1" and "2" into the first, "0" into the second, and any other value into neither. For
     * example, types 1, 0, 2, 5 give a group section of two rooms and a discussion section of one.
     */
    private List<GroupItem> buildGroups() {
        List<GroupItem> groups = new ArrayList<GroupItem>();

        List<HostedRoom> groupRooms = new ArrayList<HostedRoom>();  // conferencetype="1" or conferencetype="2"
        GroupItem groupSection = new GroupItem();
        groupSection.title = getString(R.string.group);
        groupSection.rooms = groupRooms;
        groups.add(groupSection);

        List<HostedRoom> discussRooms = new ArrayList<HostedRoom>();  // conferencetype="0"
        GroupItem discussSection = new GroupItem();
        discussSection.title = getString(R.string.discuss_group);
        discussSection.rooms = discussRooms;
        groups.add(discussSection);

        if (roomService != null) {
            UserConfig.getJid();
            List<HostedRoom> rooms = roomService.getRooms(true, true, null, null, null);
            for (HostedRoom room : rooms) {
                String conferenceType = room.getConferencetype();
                if (conferenceType.equals("1") || conferenceType.equals("2")) {
                    groupRooms.add(room);
                } else if (conferenceType.equals("0")) {
                    discussRooms.add(room);
                }
            }

            // Both lists are sorted by HostedRoom's natural ordering after filling, so they are
            // ordered before the adapter sees them.
            Collections.sort(groupRooms);
            Collections.sort(discussRooms);
        }

        return groups;
    }

    private static class RoomHolder {
        ImageView iconView;
        TextView titleView;
        TextView describeView;
    }

    private static class GroupHolder {
        TextView titleView;
        TextView numberView;
    }


    private static class GroupItem {
        String title;
        List<HostedRoom> rooms = new ArrayList<HostedRoom>();
    }

    /**
     * Holds its own list of sections. updateData swaps in the contents of the list it is given, so
     * the caller's list is not kept.
     */
    private class RoomListAdapter extends AnimatedExpandableListView.BaseTreeAdapter {

        private List<GroupItem> groups = new ArrayList<GroupItem>();

        private LayoutInflater inflater;

        public RoomListAdapter(Context ctx) {
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public HostedRoom getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).rooms.get(childPosition);

        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public GroupItem getGroup(int groupPosition) {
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

            GroupItem item = getGroup(groupPosition);
            GroupHolder holder = null;

            // Reuses a recycled header view and its holder when one is given and inflates only
            // otherwise, so findViewById runs once per created view.
            if (convertView == null) {
                holder = new GroupHolder();
                convertView = inflater.inflate(R.layout.group_contact_item, parent, false);
                holder.titleView = (TextView) convertView.findViewById(R.id.textTitle);
                holder.numberView = (TextView) convertView.findViewById(R.id.textNumber);
                convertView.setTag(holder);
            } else {
                holder = (GroupHolder) convertView.getTag();
            }

            holder.titleView.setText(item.title);
            // Shows how many rooms the section holds, for example "3", using the same count the
            // animated list uses for children.
            holder.numberView.setText(String.valueOf(getRealChildrenCount(groupPosition)));

            return convertView;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            return groups.get(groupPosition).rooms.size();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public View getRealChildView(int groupPosition, int childPosition,
                                     boolean isLastChild, View convertView, ViewGroup parent) {

            HostedRoom room = getChild(groupPosition, childPosition);
            RoomHolder holder = null;
            if (convertView == null) {
                holder = new RoomHolder();
                convertView = inflater
                        .inflate(R.layout.list_group_item, parent, false);
                holder.iconView = (ImageView) convertView.findViewById(R.id.group_image);
                holder.titleView = (TextView) convertView.findViewById(R.id.text_title);
                holder.describeView = (TextView) convertView.findViewById(R.id.text_describe);
                convertView.setTag(holder);
            } else {
                holder = (RoomHolder) convertView.getTag();
            }

            // The icon tells the three room types apart. Title and subject are set for every room.
            String conferencetype = room.getConferencetype();
            if (conferencetype.equals("0")) {
                holder.iconView.setImageResource(R.drawable.discuss_image);
            } else if (conferencetype.equals("1")) {
                holder.iconView.setImageResource(R.drawable.multi);
            } else if (conferencetype.equals("2")) {
                holder.iconView.setImageResource(R.drawable.multi_shuxing);
            }
            holder.titleView.setText(room.getName());
            holder.describeView.setText(room.getSubject());

            return convertView;
        }

        /**
         * notifyDataSetChanged makes the list redraw headers, counts and rooms from the new
         * sections.
         */
        public void updateData(List<GroupItem> list) {
            groups.clear();
            groups.addAll(list);
            notifyDataSetChanged();
        }

    }
}
