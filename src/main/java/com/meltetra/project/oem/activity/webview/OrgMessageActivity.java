package com.meltetra.project.oem.activity.webview;

import com.ralsaria.framework2.core.BaseWebActivity;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.utils.LoginUrlBuilder;

/**
 * Organisation news: the office app's page on the company server.
 */
public class OrgMessageActivity extends BaseWebActivity {

	@Override
	protected String getUrl() {
		return LoginUrlBuilder.getAppURL("orgmessage");
	}

	@Override
	public int getTitleName() {
		return R.string.org_message;
	}
}
