package com.meltetra.project.oem.activity.home.tabs;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.toolbox.ImageLoader;
import com.apkfuns.logutils.LogUtils;
import com.ralsaria.framework2.core.BaseListFragment;
import com.ralsaria.framework2.net.volley.VolleyHelper;
import com.ralsaria.framework2.utils.PackageUtils;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.activity.webview.PluginActivity;
import com.meltetra.project.oem.model.OfficeItem;
import com.meltetra.project.oem.model.PluginModel;
import com.meltetra.project.oem.utils.ServerUrlBuilder;
import com.meltetra.project.oem.utils.ServiceMethod;
import com.meltetra.project.oem.utils.StdServerRequest;
import com.meltetra.project.oem.utils.UrlMacroUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IntegrationFragment extends BaseListFragment {
	private IntegrationAdapter adapter;

	public IntegrationFragment() {
	}

	private static class IntegrationViewHolder {
		private final View groupLayout;
		private final ImageView iconView;
		private final TextView nameView;

		public IntegrationViewHolder(View view) {
			groupLayout = view.findViewById(R.id.group_layout);
			iconView = (ImageView) view.findViewById(R.id.tab_integration_home);
			nameView = (TextView) view.findViewById(R.id.tv_integration_name);
		}
	}

	/**
	 * Adapter over a mutable list replaced by refresh after each server response.
	 */
	private class IntegrationAdapter extends BaseAdapter {

		private List<OfficeItem> items;

		public IntegrationAdapter(List<OfficeItem> items) {
			super();
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public OfficeItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			IntegrationViewHolder holder = null;

			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.integration_list, parent, false);

				holder = new IntegrationViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (IntegrationViewHolder) convertView.getTag();
			}

			OfficeItem item = this.getItem(position);
			// Only the third row shows the group header, so the order built in onSuccess decides
			// where it appears.
			if (position == 2)
				holder.groupLayout.setVisibility(View.VISIBLE);
			else
				holder.groupLayout.setVisibility(View.GONE);

			// Types "2" and "3" load the icon from a URL and show the loading image until then or
			// on error; other types use a bundled drawable.
			if (item.getType().equals("2")
					|| item.getType().equals("3")) {
				VolleyHelper
						.getImageLoader()
						.get(item.getImagePath(),
								ImageLoader.getImageListener(holder.iconView,
										R.drawable.loading_image,
										R.drawable.loading_image));
			} else {
				holder.iconView.setImageResource(item.getDrawableResId());
			}
			holder.nameView.setText(item.getmLabel());
			return convertView;
		}

		/**
		 * Copies into the existing list, so the caller's list can be reused and the adapter never
		 * holds it.
		 */
		public void refresh(List<OfficeItem> items) {
			this.items.clear();
			this.items.addAll(items);
			this.notifyDataSetChanged();
		}

	}

	@Override
	public void request() {
		StdServerRequest serverRequest = new StdServerRequest(
				ServiceMethod.get_appres);
		serverRequest.addJsonParam("Terminaltype", 2);
		addWSDLRequest(serverRequest);
	}

	@Override
	public void onSuccess(String response) {

		String serverPath = ServerUrlBuilder.getURLBy14132();

		List<OfficeItem> localItems = new ArrayList<OfficeItem>();

		List<PluginModel> items = JSON.parseArray(response,
				PluginModel.class);
		if (items != null) {
			// Status "0" entries are skipped. For type "1", WD_WebDiary adds the whole first group
			// of system apps, and other guids map to one system app each; unknown guids are
			// dropped.
			Map<String, OfficeItem> officeItemMap = OfficeItem.getSystemApp2();
			for (PluginModel item : items) {
				if (item.getStatus().equals("0")) {
					continue;
				}
				
				switch (item.getType()) {
				case "1":
					String app_guid = item.getApp_guid();

					if (app_guid.equals("WD_WebDiary")) {
						localItems.addAll(OfficeItem.getSystemApp1());
					} else if (officeItemMap.containsKey(app_guid)) {
						localItems.add(officeItemMap.get(app_guid));
					}
					break;
				case "2":

					OfficeItem officeItem = new OfficeItem();

					String url = null;
					try {
						// If building the URL fails the error is logged and the item is left out.
						url = UrlMacroUtils.getMacroUrl(item);
					} catch (Exception e) {
						LogUtils.e(e);
						break;
					}
					officeItem.setToUrl(url);
					officeItem.setType(item.getType());
					officeItem.setImagePath(String.format("%s/upload/app/%s.png",
							serverPath, item.getGuid()));
					officeItem.setmLabel(item.getTitle());
					localItems.add(officeItem);
					break;
				}
			}
		}
		adapter.refresh(localItems);
	}

	@Override
	protected void initViews(View view) {
		super.initViews(view);
		adapter = new IntegrationAdapter(new ArrayList<OfficeItem>());
		listView.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		OfficeItem item = adapter.getItem(position);
		// For type "3", toUrl holds a package name that is checked for and launched; if it is
		// missing the user is told to install the app.
		if (item.getType().equals("2")) {
			PluginActivity.startPluginActivity(getActivity(), item);
		} else if (item.getType().equals("3")) {
			if (PackageUtils.isPackageExists(getActivity(), item.getToUrl())) {
				PackageUtils.launch(getActivity(), item.getToUrl());
			} else {
				Toast.makeText(
						getActivity(),
						String.format("请安装%s软件", item.getmLabel()),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Intent intent = new Intent(getActivity(), item.getToActivity());
			startActivity(intent);
		}
	}

	public static IntegrationFragment instance() {
		return new IntegrationFragment();
	}
}
