/*
 * Shows a group's members, passed in as a serialized list, in a sticky-header list split into
 * owner, admin and member sections, with a search box that filters by name, pinyin or pinyin
 * initials. initData reads the list, marks the first admin and first member, and copies the list
 * into the adapter. Each edit of the search text rebuilds the adapter's contents from the full
 * list. adminCount and memberCount are shared with the header views, so markFirstMembers must run
 * on whatever list is about to be shown before it reaches the adapter.
 */
package com.meltetra.project.oem.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsaria.framework2.core.BaseActivity;
import com.meltetra.project.oem.BeemService;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.utils.AvatarCache;
import com.meltetra.project.oem.utils.PinYinFormatter;
import com.meltetra.project.oem.utils.UuidUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.GroupMemberList.Member;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class GroupMemberActivity extends BaseActivity {
	/**
	 * Full list from the intent; every search filters this list, never the adapter's copy.
	 */
	private List<Member> members = new ArrayList<Member>();
	private EditText searchEdit;
	private ImageView deleteButton;
	private MemberAdapter adapter;
	/**
	 * Written by markFirstMembers and read by getHeaderView, so the header counts always describe
	 * the list marked last; for example, a search that keeps 2 of 5 admins shows "(2)".
	 */
	private int adminCount = 0;
	private int memberCount = 0;
	
	public GroupMemberActivity() {
		super(R.layout.activity_group_member);
	}
	
	// Counts admins and members and flags the first one of each group for its section header.
	private List<Member> markFirstMembers(List<Member> groupList) {
		// Reset first so the counts cover only this list; owners and any other affiliation are not
		// counted.
		adminCount = memberCount = 0;
		boolean adminFirst = true;
		boolean memberFirst = true;
		for(Member member : groupList) {
			if(member.getAffiliation().equals("admin")){
				adminCount++;
				if(adminFirst) {
					// Only the first admin and the first member get "1"; headers show their
					// section's title and count whichever row they are built from.
					member.setIsfirst("1");
					adminFirst = false;
				}else{
					member.setIsfirst("0");
				}
			}else if(member.getAffiliation().equals("member")){
				memberCount++;
				if(memberFirst) {
					member.setIsfirst("1");
					memberFirst = false;
				}else{
					member.setIsfirst("0");
				}
			}else{
				// Owners and unknown affiliations never get "1".
				member.setIsfirst("0");
			}
		}
		
		return groupList;
	}
	
	/**
	 * Appends to resultList each member of the full list that matches the keyword, which is
	 * lowercased, stripped of spaces and never empty here. For example, if the formatter gave
	 * pinyin "zhangsan" and initials "zs", then "zs" matches through the initials and "zhang"
	 * matches because its first letter is in the initials and the pinyin contains it.
	 */
	private void filterMembers(List<Member> resultList, String keyword) {
		String username;
		for(Member member : members) {
			username = member.getName();
			String initials = null;
			String pinyin = null;
			try {
				pinyin = PinYinFormatter.formatToPinYin(username);
				initials = PinYinFormatter.formatAbbrToPinYin(username);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			// && binds tighter than ||, so this reads: the name contains the keyword, or (the
			// initials hold the keyword's first character and the pinyin contains the keyword), or
			// the initials contain the keyword.
			if((username.contains(keyword))
					|| initials.indexOf(keyword.toCharArray()[0]) != -1 
						&& pinyin.contains(keyword) 
					|| initials.contains(keyword)) {
				resultList.add(member);
			}
		}
	}
	
	/**
	 * The list travels under the key "list", which initData reads back, so it must be a
	 * Serializable implementation.
	 */
	public static void startGroupMemberActivity(Context context,List<Member> members){
		Intent intent=new Intent(context,GroupMemberActivity.class);
		Bundle bundle=new Bundle();
		bundle.putSerializable("list", (Serializable) members);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	@Override
	public int getTitleName() {
		return R.string.GroupMemberActivity_title;
	}

	@Override
	public void initData() {
		members = (List<Member>) getIntent().getSerializableExtra("list");
		markFirstMembers(members);
		StickyListHeadersListView listView = (StickyListHeadersListView) findViewById(R.id.list);
		adapter = new MemberAdapter(this);
		// The adapter gets its own empty list before addItem copies into it, so clearing the
		// adapter never empties the members field.
		List<Member> emptyList = new ArrayList<Member>();
		adapter.setData(emptyList);
		adapter.addItem(members);
		listView.setAdapter(adapter);
	}

	@Override
	public void initView() {
		searchEdit = (EditText) findViewById(R.id.search_member_edit);
		searchEdit.addTextChangedListener(new SearchTextWatcher());
		deleteButton = (ImageView) findViewById(R.id.ImageButtondelete);
		// The activity itself handles the delete button through onClick.
		deleteButton.setOnClickListener(this);
	}
	
	private class SearchTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Spaces are removed, so "zhang san" is matched like "zhangsan".
			String query = s.toString().replace(" ", "");
			if(query.length() == 0) {
				deleteButton.setVisibility(View.GONE);
				// The flags and counters are set again on the full list, since a filtered result
				// changed them.
				adapter.addItem(markFirstMembers(members));
			}else {
				deleteButton.setVisibility(View.VISIBLE);
				String keyword = query.toLowerCase(Locale.CHINA);
				List<Member> result = new ArrayList<Member>();
				filterMembers(result, keyword);
				// With no matches, the list is simply emptied and no headers are drawn.
				if(result.isEmpty()) {
					adapter.clear();
				}else{
					markFirstMembers(result);
					adapter.addItem(result);
				}
				
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
		
	}

	@Override
	public void onClick(View v) {
		// Clearing the text fires onTextChanged with an empty query, which hides this button and
		// restores the full list.
		searchEdit.getText().clear();
	}
	
	private static class ItemHolder {
		LinearLayout itemLayout;
		TextView nameText;
		ImageView avatarView;
		
		public ItemHolder(View view) {
			itemLayout = (LinearLayout) view.findViewById(R.id.item_member);
			nameText = (TextView) view.findViewById(R.id.text_groupmember_name);
			avatarView = (ImageView) view.findViewById(R.id.image_groupmember_affiliation);
		}
	}
	
	private static class HeaderHolder {
		TextView titleText;
		TextView countText;
		
		public HeaderHolder(View view) {
			titleText = (TextView) view.findViewById(R.id.text);
			countText = (TextView) view.findViewById(R.id.text_count);
		}
	}
	
	/**
	 * Supplies both the member rows and the sticky section headers, grouping the rows by header
	 * id.
	 */
	public class MemberAdapter extends BaseAdapter implements StickyListHeadersAdapter {
		private LayoutInflater inflater;
		private List<Member> members;

		public MemberAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public void addItem(List<Member> items) {
			// Replaces the contents rather than appending; setData must have been called first so
			// that the list exists.
			members.clear();
			members.addAll(items);
			notifyDataSetChanged();
		}
		
		public void setData(List<Member> data) {
			this.members = data;
		}
		
		public void clear() {
			members.clear();
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return members.size();
		}

		@Override
		public Member getItem(int position) {
			return members.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ItemHolder holder = null;
			final Member member = getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_groupmember_list,
						parent, false);
				holder = new ItemHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			
			// getName holds a JID: the shown name is derived from it, and the avatar is looked up
			// by its bare address.
			final String jid = member.getName();
			holder.nameText.setText(UuidUtils.getUsername(jid));
			
			String bareJid = StringUtils.parseBareAddress(jid);
			Bitmap avatar = AvatarCache.getInstance().getAvatar(bareJid);
			holder.avatarView.setImageBitmap(avatar);
			
			holder.itemLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The profile opens only while BeemService reports a connection; otherwise a
					// disconnect toast is shown.
					if(BeemService.isConnection()) {
						PersonalInfoActivity.startPersonalInfoActivity(GroupMemberActivity.this, jid);
					}else{
						Toast.makeText(GroupMemberActivity.this, R.string.BeemBroadcastReceiverDisconnect, Toast.LENGTH_SHORT).show();
					}
				}
				
			});

			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			// Owner maps to 0, admin to 1 and everything else to 2; consecutive rows with the same
			// id share one header.
			Member member = members.get(position);
			if(member.getAffiliation().equals("owner")) {
				return 0;
			}else if(member.getAffiliation().equals("admin")) {
				return 1;
			}
			return 2;
		}

		@Override
		public View getHeaderView(int position, View convertView,
				ViewGroup parent) {
			HeaderHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.layout_groupmember_header, parent, false);
				holder = new HeaderHolder(convertView);
				convertView.setTag(holder);
			}else{
				holder = (HeaderHolder) convertView.getTag();
			}
			
			// The header is built from a row of its section; the owner count is fixed at "(1)",
			// and the others come from the counters.
			Member member = members.get(position);
			if (member.getAffiliation().equals("owner")) {
				holder.titleText.setText(R.string.group_owner);
				holder.countText.setText("(1)");
			} else if (member.getAffiliation().equals("admin")) {
				holder.titleText.setText(R.string.group_admin);
				holder.countText.setText("(" + adminCount + ")");
			} else if (member.getAffiliation().equals("member")) {
				holder.titleText.setText(R.string.group_member);
				holder.countText.setText("(" + memberCount + ")");
			}
				
			
			return convertView;
		}
	}
}
