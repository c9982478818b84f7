/*
 * Shows an about screen whose single text view holds a fixed label followed by V and the app's
 * version name, and startAboutActivity opens it from any Context.
 */
package com.meltetra.project.oem.activity;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.ralsaria.framework2.core.BaseActivity;
import com.ralsaria.framework2.utils.AppUtils;
import com.meltetra.project.oem.R;

public class AboutActivity extends BaseActivity {
	private TextView versionText;

	public AboutActivity() {
		super(R.layout.activity_about);
	}

	public static void startAboutActivity(Context packageContext) {
		Intent intent = new Intent(packageContext, AboutActivity.class);
		packageContext.startActivity(intent);
	}

	@Override
	public int getTitleName() {
		return R.string.about;
	}

	@Override
	public void initData() {
		// Needs initView to have run first, because versionText is only assigned there; a version
		// name of 2.1 gives the label followed by V2.1.
		String ver = AppUtils.getVerName(this);
		versionText.setText(String.format("广州数字教育城V%s", ver));
	}

	@Override
	public void initView() {
		versionText = (TextView) findViewById(R.id.tv_version_number);
	}
}
