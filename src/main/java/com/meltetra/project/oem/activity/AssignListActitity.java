/*
 * Lets the user pick one group member as an assignee and returns that member's real name to the
 * caller. The caller passes the members as a Serializable list under the key list. initData
 * prepends a synthetic entry whose name and real name are one fixed label, then shows the list
 * through a BinderListAdapter with GroupMemberBinder. A tap puts the chosen real name under
 * assign_name and finishes with RESULT_OK.
 */
package com.meltetra.project.oem.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralsaria.framework2.core.BaseActivity;
import com.ralsaria.framework2.ui.adapter.BaseListAdapter;
import com.ralsaria.framework2.ui.adapter.BinderListAdapter;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.adapter.GroupMemberBinder;

import java.io.Serializable;
import java.util.List;

import org.jivesoftware.smackx.packet.GroupMemberList;

public class AssignListActitity extends BaseActivity{
	private ListView listView;
	private BaseListAdapter<GroupMemberList.Member> adapter;
	
	public AssignListActitity() {
		super(R.layout.activity_assign_list);
	}

	public static void startAssignListActitityForResult(Activity activity, int requestCode, List<GroupMemberList.Member> list) {
		Intent intent = new Intent(activity, AssignListActitity.class);
		Bundle bundle = new Bundle();
		// The cast needs a List implementation that is Serializable, such as ArrayList; otherwise
		// it throws ClassCastException.
		bundle.putSerializable("list", (Serializable) list);
		intent.putExtras(bundle);
		activity.startActivityForResult(intent, requestCode);
	}
	
	private class ItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The intent that started this screen is reused as the result, so the passed list
			// travels back along with assign_name.
			Intent intent = getIntent();
			intent.putExtra("assign_name", adapter.getItem(position).getRealname());
			setResult(RESULT_OK, intent);
			finish();
		}
		
	}
	
	@Override
	public int getTitleName() {
		return R.string.assign_to;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void initData() {
		adapter = new BinderListAdapter<>(getLayoutInflater(), new GroupMemberBinder());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ItemClickListener());
		// Requires the list extra. The prepended entry sits at position 0, so tapping the first
		// row returns the fixed label rather than a member's name.
		List<GroupMemberList.Member> list = (List<GroupMemberList.Member>) getIntent().getSerializableExtra("list");
		GroupMemberList.Member allMember = new GroupMemberList.Member();
		allMember.setName("所有人");
		allMember.setRealname("所有人");
		list.add(0, allMember);
		adapter.update(list);
		adapter.postChange();
	}

	@Override
	public void initView() {
		listView = (ListView) findViewById(R.id.list_assign);
	}

}
