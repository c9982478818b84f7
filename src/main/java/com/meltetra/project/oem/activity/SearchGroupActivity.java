/*
 * Shows the group-search screen as tabs, one for each entry of TabItem.getSearchGroupData(). Each
 * tab gets a tab_view indicator labelled from the item's string resource and hosts the item's
 * class under the item's tag.
 */
package com.meltetra.project.oem.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralsaria.framework2.core.BaseTabActivity;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.model.TabItem;

public class SearchGroupActivity extends BaseTabActivity {
	
	public SearchGroupActivity() {
		super(R.layout.share_tab);
	}
	
	public static void startSearchGroupActivity(Context context) {
		Intent intent = new Intent(context, SearchGroupActivity.class);
		context.startActivity(intent);
	}

	@Override
	public int getTitleName() {
		return R.string.search_group;
	}

	@Override
	protected void addTabs() {
		// Tabs are added in the order the list returns them, so that order is the order on screen.
		for (TabItem item : TabItem.getSearchGroupData()) {
			View itemView = getLayoutInflater().inflate(R.layout.tab_view, tabWidget, false);
			((TextView)itemView.findViewById(R.id.textView1)).setText(item.getStringRes());
			TabHost.TabSpec spec = tabHost.newTabSpec(item.getTag()).setIndicator(itemView);
			tabHost.addTab(spec, item.getClss(), null);
		}
	}

	@Override
	public void initData() {
		
	}

}
