package com.meltetra.project.oem.activity.webview;

import android.content.Context;
import android.content.Intent;

import com.ralsaria.framework2.core.BaseWebActivity;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.model.OfficeItem;

/**
 * A web office app of the office tab: loads the item's URL (macros already replaced) under the
 * item's label.
 */
public class PluginActivity extends BaseWebActivity {

	public static void startPluginActivity(Context context, OfficeItem item) {
		Intent intent = new Intent(context, PluginActivity.class);
		intent.putExtra("url", item.getToUrl());
		intent.putExtra("title", item.getmLabel());
		context.startActivity(intent);
	}

	@Override
	protected void setupActionBar() {
		super.setupActionBar();
		setTitle(getIntent().getStringExtra("title"));
	}

	@Override
	protected String getUrl() {
		return getIntent().getStringExtra("url");
	}

	@Override
	public int getTitleName() {
		return R.string.page_office;
	}
}
