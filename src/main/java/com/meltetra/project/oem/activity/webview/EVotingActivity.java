package com.meltetra.project.oem.activity.webview;

import com.ralsaria.framework2.core.BaseWebActivity;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.model.OfficeChangeModel;
import com.meltetra.project.oem.utils.LoginUrlBuilder;

import de.greenrobot.event.EventBus;

/**
 * E-voting: the office app's page on the company server; opening it clears the badge of its row.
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

	@Override
	public void initView() {
		super.initView();
		EventBus.getDefault().post(new OfficeChangeModel("wiseucevoting", OfficeChangeModel.OPERATION_TYPE.REMOVE));
	}
}
