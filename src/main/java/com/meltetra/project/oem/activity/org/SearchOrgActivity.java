/*
 * Searches the organization for people by the typed text and opens a private chat with a picked
 * result. Each non-blank change to the search box sends the trimmed text to the loader's
 * searchOrgUserThread. The loader replies through SearchLoaderListener, which posts to the UI
 * thread and either replaces the result list or empties it. Blank text hides the clear button and
 * empties the list without searching.
 */
package com.meltetra.project.oem.activity.org;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsaria.framework2.core.BaseActivity;
import com.ralsaria.framework2.ui.adapter.ViewHolder;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.activity.chat.PrivateChatActivity;
import com.meltetra.project.oem.model.OrganizationModel;
import com.meltetra.project.oem.utils.AvatarCache;
import com.meltetra.project.oem.utils.UserConfig;
import com.meltetra.project.oem.utils.organization.OrgLoader;
import com.meltetra.project.oem.utils.organization.OrgLoaderFactory;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class SearchOrgActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private EditText searchEdit;
	private ImageView clearButton;
	private TextView cancelText;
	private SearchResultAdapter resultAdapter;
	private OrgLoader orgLoader;

	public SearchOrgActivity() {
		super(R.layout.activity_search);
	}

	/**
	 * Starts this screen from any context.
	 */
	public static void startSearchOrgActivity(Context context) {
		context.startActivity(new Intent(context, SearchOrgActivity.class));
	}

	@Override
	public int getTitleName() {
		return R.string.search_org;
	}

	@Override
	public void initData() {
		// The loader and its listener are set up after initView in onCreate. Searches start only
		// from typing, once the screen is shown.
		orgLoader = OrgLoaderFactory.create();
		orgLoader.setListener(new SearchLoaderListener());
	}

	@Override
	public void initView() {
		searchEdit = (EditText) findViewById(R.id.selectEdit);
		searchEdit.addTextChangedListener(new SearchTextWatcher());
		ListView listView = (ListView) findViewById(R.id.search_contactview);
		listView.setOnItemClickListener(this);
		resultAdapter = new SearchResultAdapter(this);
		listView.setAdapter(resultAdapter);
		clearButton = (ImageView) findViewById(R.id.ImageButtondelete);
		clearButton.setOnClickListener(this);
		cancelText = (TextView) findViewById(R.id.search_cancel);
		cancelText.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ImageButtondelete:
			searchEdit.getText().clear();
			break;
		case R.id.search_cancel:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		setTitle(R.string.search_org);
		// Views are bound before the loader is created.
		initView();
		initData();
	}

	@Override
	protected void onDestroy() {
		orgLoader.shutdown();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		OrganizationModel model = resultAdapter.getItem(position);
		// Both jids are reduced to bare addresses, so the user's own account on another resource
		// is still treated as self. The chat is opened with the bare jid.
		String jid = StringUtils.parseBareAddress(model.getJid());
		if (jid.equals(StringUtils.parseBareAddress(UserConfig.getJid()))) {
			Toast.makeText(this, R.string.oneself_chat_hit, Toast.LENGTH_SHORT).show();
		} else {
			PrivateChatActivity.startPrivateChatActivity(this, jid, model.getName());
		}
	}

	private class SearchLoaderListener implements OrgLoader.OrgDataListener {
		@Override
		public void loadOrgData(final List<OrganizationModel> models) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A null or empty result empties the list rather than keeping old matches.
					if (models != null && !models.isEmpty()) {
						resultAdapter.setItems(models);
					} else {
						resultAdapter.clear();
					}
				}
			});
		}
	}

	/**
	 * Keeps its own list: setItems copies the results in and redraws.
	 */
	private class SearchResultAdapter extends BaseAdapter {
		private List<OrganizationModel> items = new ArrayList<OrganizationModel>();
		private Context context;

		public SearchResultAdapter(Context context) {
			this.context = context;
		}

		public void setItems(List<OrganizationModel> results) {
			items.clear();
			items.addAll(results);
			notifyDataSetChanged();
		}

		public void clear() {
			items.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public OrganizationModel getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// ViewHolder reuses convertView. The avatar is looked up in AvatarCache by bare jid,
			// and whatever the cache returns is set on the image.
			ViewHolder holder = ViewHolder.get(context, convertView, parent, R.layout.list_contact_item);
			ImageView icon = holder.getView(R.id.iv_photo);
			TextView text = holder.getView(R.id.text_name);
			OrganizationModel model = items.get(position);
			text.setText(model.getName());
			String jid = StringUtils.parseBareAddress(model.getJid());
			Bitmap avatar = AvatarCache.getInstance().getAvatar(jid);
			icon.setImageBitmap(avatar);
			return holder.getConvertView();
		}
	}

	private class SearchTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Trimmed text is used, so input of only spaces counts as empty and clears the
			// results.
			String key = s.toString().trim();
			if (key.length() == 0) {
				clearButton.setVisibility(View.GONE);
				resultAdapter.clear();
			} else {
				clearButton.setVisibility(View.VISIBLE);
				// A search is started on every change to the text that is not blank.
				orgLoader.searchOrgUserThread(key);
			}
		}
	}
}
