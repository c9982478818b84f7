package com.meltetra.project.oem.activity.webview;

import com.ralsaria.framework2.core.BaseWebActivity;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.utils.LoginUrlBuilder;

/**
 * Writing one's own work log: the office app's page on the company server.
 */
public class WriteLogActivity extends BaseWebActivity {

	@Override
	protected String getUrl() {
		return LoginUrlBuilder.getAppURL("writelog");
	}

	@Override
	public int getTitleName() {
		return R.string.write_log;
	}
}
