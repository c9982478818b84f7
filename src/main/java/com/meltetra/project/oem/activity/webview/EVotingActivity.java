package com.meltetra.project.oem.activity.webview;

import com.ralsaria.framework2.core.BaseWebActivity;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.utils.LoginUrlBuilder;

/**
 * E-voting: the office app's page on the company server.
 */
public class EVotingActivity extends BaseWebActivity {

	@Override
	protected String getUrl() {
		return LoginUrlBuilder.getAppURL("vote");
	}

	@Override
	public int getTitleName() {
		return R.string.e_voting;
	}
}
