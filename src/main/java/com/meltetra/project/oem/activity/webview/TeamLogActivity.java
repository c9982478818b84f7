package com.meltetra.project.oem.activity.webview;

import com.ralsaria.framework2.core.BaseWebActivity;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.utils.LoginUrlBuilder;

/**
 * The team's work logs: the office app's page on the company server.
 */
public class TeamLogActivity extends BaseWebActivity {

	@Override
	protected String getUrl() {
		return LoginUrlBuilder.getAppURL("teamlog");
	}

	@Override
	public int getTitleName() {
		return R.string.team_log;
	}
}
