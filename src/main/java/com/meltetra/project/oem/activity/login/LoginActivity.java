/*
 * Runs the login screen: it reads account, password, host and port, checks permissions through
 * LoginPermissions, validates the fields, then runs a ServerConfigFetcher on the application
 * thread pool with this screen's handler. Every UI change comes through LoginHandler messages: 1
 * shows progress, 11 binds BeemService, 2 and 10 report errors, 4 enters home, and 5, 6 and 7
 * drive the saved-account popup. Once the service is bound, ConnectTask opens the connection on a
 * worker thread. The outcome arrives as a ConnectionImpl event in onEventBackgroundThread, which
 * logs in, saves the account record and posts message 4. A saved login_status of true skips the
 * screen entirely.
 */
package com.meltetra.project.oem.activity.login;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsaria.framework2.core.BaseRequestActivity;
import com.ralsaria.framework2.utils.AppInitializer;
import com.ralsaria.framework2.utils.PermissionDialogs;
import com.meltetra.project.oem.BeemApplication;
import com.meltetra.project.oem.BeemService;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.activity.home.MeltetraHome;
import com.meltetra.project.oem.database.DatabaseHelper;
import com.meltetra.project.oem.database.RecordDao;
import com.meltetra.project.oem.database.table.UserTable;
import com.meltetra.project.oem.XmppConnection;
import com.meltetra.project.oem.IConnectionService;
import com.meltetra.project.oem.utils.RoamingMessageStore;
import com.meltetra.project.oem.utils.DialogUtils;
import com.meltetra.project.oem.utils.ServerConfigFetcher;
import com.meltetra.project.oem.utils.UserConfig;
import com.meltetra.project.oem.utils.LoadingIndicator;
import com.meltetra.project.oem.utils.NetworkUtils;
import com.meltetra.project.oem.service.ConnectionImpl;

import de.greenrobot.event.EventBus;
import permissions.dispatcher.PermissionRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * 登陆界面.
 * 
 */

public class LoginActivity extends BaseRequestActivity {
	private EditText usernameEdit, passwordEdit, hostEdit, portEdit;
	private LinearLayout portLayout;

	private Button nextButton;
	// 用户帐号pop框
	private PopupWindow accountPopup;
	// Account adapter
	private AccountAdapter accountAdapter;
	private LoadingIndicator loadingDialog;
	/**
	 * True only between a bindService call that returned true and the matching unbindService;
	 * handleError and onDestroy check and reset it so the connection is unbound at most once.
	 */
	private boolean bound;
	private Intent serviceIntent;
	/**
	 * The same list instance is handed to AccountAdapter in createAccountPopup, so clearing or
	 * changing it here changes what the popup shows; LoadAccountsTask and LoginHandler case 6
	 * change it on the UI thread only.
	 */
	private List<UserTable> accounts = new ArrayList<UserTable>();
	// Database
	private DatabaseHelper dbHelper = null;
	private RecordDao accountDao = null;
	/**
	 * Built during construction on the main thread, so its messages are handled there even when
	 * worker threads send them.
	 */
	private LoginHandler handler = new LoginHandler(this);
	private LoginServiceConnection serviceConnection = new LoginServiceConnection();
	private int popupWidth;
	/**
	 * These four values are a snapshot taken by validateAndLogin; bindLoginService and
	 * onEventBackgroundThread use them later, so they must not be reread from the fields after
	 * login starts.
	 */
	private String loginName;
	private String password;
	private String host;
	private String port;
	/**
	 * Set after the popup is first built, so later focus changes do not rebuild it.
	 */
	private Boolean popupInitialized = false;

	public LoginActivity() {
		super(R.layout.activity_login);
	}

	@Override
	public int getTitleName() {
		return R.string.login;
	}

	@Override
	public void request() {
	}

	@Override
	protected void setupActionBar() {
		getSupportActionBar().hide();
	}

	@Override
	public void initView() {
		// Registering lets onEventBackgroundThread receive ConnectionImpl events; onDestroy
		// unregisters.
		EventBus.getDefault().register(this);
		dbHelper = DatabaseHelper.getHelper(this);
		// One intent serves both to bind the service in bindLoginService and to start it in
		// enterHome.
		serviceIntent = new Intent(BeemService.SERVICE_ACTION);
		serviceIntent.setClass(this, BeemService.class);
		loadingDialog = new LoadingIndicator(this);

		portLayout = (LinearLayout) findViewById(R.id.login_port_ll);
		nextButton = (Button) findViewById(R.id.next);
		nextButton.setOnClickListener(this);
		findViewById(R.id.clear_username_image).setOnClickListener(this);
		usernameEdit = (EditText) findViewById(R.id.account_username);
		usernameEdit.setHintTextColor(getResources()
				.getColor(R.color.login_hit_color));
		passwordEdit = (EditText) findViewById(R.id.account_password);
		passwordEdit.setHintTextColor(getResources().getColor(
				R.color.login_hit_color));
		findViewById(R.id.serverclick).setOnClickListener(this);
		hostEdit = (EditText) findViewById(R.id.account_server);
		portEdit = (EditText) findViewById(R.id.account_port);
		findViewById(R.id.select_username_image).setOnClickListener(
				this);
		// Any change to the username empties the password, so a password never stays beside a
		// different account name; initData and handler case 5 set the username first, and initData
		// fills the password after, so a restored password survives.
		usernameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				passwordEdit.setText("");
			}
		});
	}

	@Override
	public void initData() {
		Boolean isLogin = AppInitializer.getPrefsHelper().getPref(
				"login_status", false);
		String host = AppInitializer.getPrefsHelper().getPref(
				"host", null);
		String loginName = AppInitializer.getPrefsHelper().getPref(
				"user_id", null);
		// A saved login_status of true goes straight to the home screen and finishes this one.
		if (isLogin) {
			Intent intent = new Intent(LoginActivity.this, MeltetraHome.class);
			intent.putExtra("login", "login");
			startActivity(intent);
			this.finish();
		} else {
			if (host != null && loginName != null) {
				accountDao = new RecordDao(dbHelper);
				// Record key is the saved user id, a semicolon and the host; user id u1 with host
				// h1 gives "u1;h1", the same shape used when saving after login.
				String id = loginName + ";" + host;
				// 被踢下线提醒
				Bundle bundle = getIntent().getExtras();
				if (bundle != null) {
					// The force_offline extra carries the text to show; the stored password for
					// that record is emptied so it is not refilled below.
					String status = bundle.getString("force_offline", null);
					if (status != null) {
						Toast.makeText(this, status, Toast.LENGTH_LONG).show();
						// 清除密码
						UserTable user = accountDao.queryForId(id);
						user.setPassword("");
						accountDao.updateEntity(user);

					}
				}
				// Queried again after the possible password clear, so the fields show the updated
				// record.
				UserTable user = accountDao.queryForId(id);
				if (user != null) {
					usernameEdit.setText(user.getLoginName());
					passwordEdit.setText(user.getPassword());
					hostEdit.setText(user.getHost());
					portEdit.setText(user.getPort());
				}
			}
		}
	}

	/**
	 * Turns the bound binder into IConnectionService and connects on the thread pool, keeping the
	 * remote call and network work off the main thread where onServiceConnected runs.
	 */
	private class LoginServiceConnection implements ServiceConnection {
		private IConnectionService connectionService;

		@Override
		public void onServiceDisconnected(ComponentName name) {
			connectionService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			connectionService = IConnectionService.ConnectionServiceStub
					.asInterface(service);
			BeemApplication.getContext().getThreadPool().execute(new ConnectTask());
		}

		private class ConnectTask implements Runnable {
			@Override
			public void run() {
				try {
					XmppConnection connection = connectionService
							.createConnection();
					// A failed connect goes to the handler as message 2; a successful one sends
					// nothing here, and login continues in onEventBackgroundThread.
					if (!connection.connect()) {
						sendErrorMessage(connection.getErrorMessage());
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					sendErrorMessage(e.getMessage());
				}
			}
		}
	}

	/**
	 * BeemService回调XmppConnection处理登录结果事件
	 */
	public void onEventBackgroundThread(ConnectionImpl connection) {
		// Runs on an EventBus background thread, so the UI is only reached through the handler.
		// The error flag is reset after it is read so the same connection is not treated as failed
		// again.
		if (connection.isError()) {
			ConnectionImpl.hasError = true;
			UserConfig.clear();
			connection.setIsError(false);
			sendErrorMessage(connection.getErrorMessage());
		} else {
			try {
				// On success the account is saved under the server pid, a semicolon and the host,
				// with the password and port captured at validation, then message 4 enters home.
				if (connection.login()) {
					accountDao = new RecordDao(dbHelper);
					String pid = UserConfig.getPid() + ";" + host;
					UserTable user = new UserTable(pid, loginName, password,
							host, port);
					accountDao.createOrUpdateEntity(user);
					handler.sendEmptyMessage(4);
				} else {
					sendErrorMessage(connection.getErrorMessage());
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
			}
		}
	}

	/**
	 * Can be called from worker threads; the message is handled on the main thread and carries its
	 * text under the "error" key read by case 2.
	 */
	private void sendErrorMessage(String message) {
		Message msg = handler.obtainMessage();
		final Bundle bundle = new Bundle();
		msg.what = 2;
		bundle.putString("error", message);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * Static nested class holding an explicit activity reference; every case reaches the screen's
	 * members through it.
	 */
	private static class LoginHandler extends Handler {
		private LoginActivity activity;

		public LoginHandler(LoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				activity.showLoginProgress();
				break;
			case 4:
				activity.enterHome();
				break;
			case 2:
				activity.handleError(msg.getData().getString("error"));
				break;
			case 11:
				activity.bindLoginService();
				break;
			case 10:
				activity.handleError(msg.getData().getString("message"));
				break;
			case 7:
				// 弹出下拉框
				activity.showAccountPopup();
				break;
			// Fills username and host from the chosen record; setting the username fires the
			// watcher, which empties the password.
			case 5:// 帐号事件
				int selIndex = msg.getData().getInt("selIndex");
				activity.usernameEdit.setText(activity.accounts.get(selIndex)
						.getLoginName());
				activity.hostEdit.setText(activity.accounts.get(selIndex)
						.getHost());
				activity.dismissAccountPopup();
				break;
			case 6:
				// The database delete runs on the thread pool while the row leaves the list at
				// once. If the deleted account's name equals the typed username, the inputs are
				// cleared too.
				int delIndex = msg.getData().getInt("delIndex");
				UserTable account = activity.accounts.get(delIndex);
				BeemApplication.getContext().getThreadPool().execute(
						activity.new DeleteAccountTask(account));
				activity.accounts.remove(delIndex);
				activity.accountAdapter.notifyDataSetChanged();
				String userName = activity.usernameEdit.getText().toString();
				if (account.getLoginName().equals(userName)) {
					activity.clearInputFields();
				}
				activity.dismissAccountPopup();
				break;
			}
		}
	}

	/**
	 * 加载帐号到popupwindow中
	 */
	private synchronized void loadAccounts() {
		// 加载用户登录记录
		BeemApplication.getContext().getThreadPool().execute(new LoadAccountsTask());
	}

	private class LoadAccountsTask implements Runnable {
		@Override
		public void run() {
			// Reads every record on a worker thread; only the list update below touches the UI.
			accountDao = new RecordDao(dbHelper);
			final List<UserTable> userList = accountDao.queryAll();
			// The list the popup shows is changed on the UI thread only, cleared right before it is
			// filled, so a second load does not add the accounts twice.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					accounts.clear();
					for (UserTable user : userList) {
						if (!TextUtils.isEmpty(user.getLoginName())) {
							accounts.add(user);
						}
					}
					// With no non-empty login names, the popup is not shown.
					if (accounts.size() > 0) {
						accountAdapter.notifyDataSetChanged();
						handler.sendEmptyMessage(7);
					}
				}
			});
		}
	}

	/**
	 * The width is only known after layout, which is why this runs from onWindowFocusChanged and
	 * not initView.
	 */
	private void setupPopup() {
		popupWidth = findViewById(R.id.layout_account).getWidth();
		createAccountPopup();
	}

	/**
	 * 创建popupwindow
	 */
	private void createAccountPopup() {
		View popup = getLayoutInflater().inflate(R.layout.options, null);
		final ListView optionList = (ListView) popup
				.findViewById(R.id.options_list);

		accountAdapter = new AccountAdapter(this, handler, accounts);
		optionList.setAdapter(accountAdapter);
		// The popup is focusable and outside-touchable, and the background drawable lets touches
		// outside it close it.
		accountPopup = new PopupWindow(popup, popupWidth,
				WindowManager.LayoutParams.WRAP_CONTENT, true);
		accountPopup.setOutsideTouchable(true);
		// 设置背景透明
		accountPopup.setBackgroundDrawable(new BitmapDrawable());

	}

	private void showAccountPopup() {
		// Drops the popup below the username field, offset 17 pixels left and 2 down.
		accountPopup.showAsDropDown(usernameEdit, -17, 2);
	}

	private void dismissAccountPopup() {
		accountPopup.dismiss();
	}

	private class DeleteAccountTask implements Runnable {
		private UserTable account;

		public DeleteAccountTask(UserTable account) {
			this.account = account;
		}

		@Override
		public void run() {
			accountDao = new RecordDao(dbHelper);
			accountDao.deleEntity(account);
		}
	}

	// 用户帐号adapter
	private class AccountAdapter extends BaseAdapter {
		/**
		 * The constructor replaces this empty list with the shared one.
		 */
		private List<UserTable> accounts = new ArrayList<UserTable>();
		private Activity context = null;
		private Handler handler;

		public AccountAdapter(Activity context, Handler handler,
				List<UserTable> accounts) {
			this.context = context;
			this.handler = handler;
			this.accounts = accounts;
		}

		@Override
		public int getCount() {
			return accounts.size();
		}

		@Override
		public Object getItem(int position) {
			return accounts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are reused through ViewHolder, but listeners are set again on every call so they
		 * capture the current position, which messages 5 and 6 carry as an index into the shared
		 * list.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.option_item, null);
				holder.itemText = (TextView) convertView
						.findViewById(R.id.item_text);
				holder.deleteImage = (ImageView) convertView
						.findViewById(R.id.delImage);
				convertView.setTag(holder);
			} else {
				holder = (LoginActivity.ViewHolder) convertView.getTag();
			}
			holder.itemText.setText(accounts.get(position).getLoginName());
			holder.itemText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Message msg = new Message();
					final Bundle bundle = new Bundle();
					bundle.putInt("selIndex", position);
					msg.setData(bundle);
					msg.what = 5;
					handler.sendMessage(msg);
				}
			});

			holder.deleteImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Message msg = new Message();
					final Bundle bundle = new Bundle();
					bundle.putInt("delIndex", position);
					msg.setData(bundle);
					msg.what = 6;
					handler.sendMessage(msg);
				}
			});

			return convertView;
		}
	}

	private class ViewHolder {
		TextView itemText;
		ImageView deleteImage;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		if (bound) {
			bound = false;
			unbindService(serviceConnection);
		}
	}

	/**
	 * 清空輸入框文本內容
	 */
	private void clearInputFields() {
		// The port field is left as it is.
		usernameEdit.getText().clear();
		passwordEdit.getText().clear();
		hostEdit.getText().clear();
	}

	/**
	 * 端口号的显示隐藏
	 */
	private void toggleServerPort() {
		if (portLayout.getVisibility() == View.GONE) {
			portLayout.setVisibility(View.VISIBLE);
		} else {
			portLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next:
			// Login starts only through the permission check, which calls validateAndLogin once
			// all permissions are held.
			LoginPermissions.requestPermissions(this);
			break;
		case R.id.clear_username_image:
			usernameEdit.setText("");
			passwordEdit.setText("");
			break;
		case R.id.select_username_image:
			loadAccounts();
			break;

		case R.id.serverclick:
			toggleServerPort();
			break;

		}
	}

	@Override
	public void onSuccess(String response) {
	}

	@Override
	public void onBackPressed() {
		// A visible loading indicator is closed first; otherwise the screen finishes and is
		// removed from the app's activity list.
		if (loadingDialog.isLoading()) {
			loadingDialog.dismiss();
		} else {
			finish();
			app.removeActivity(this);
		}
	}

	/**
	 * Handle click on login button - validate input and connect to server.
	 */
	void validateAndLogin() {
		// The password is kept untrimmed, while host and port are trimmed.
		loginName = usernameEdit.getText().toString();
		password = passwordEdit.getText().toString();
		host = hostEdit.getText().toString().trim();
		port = portEdit.getText().toString().trim();

		// Only the first empty field is reported, checked in this order: name, password, host,
		// port.
		if (TextUtils.isEmpty(loginName)) {
			Toast.makeText(this, R.string.account_hit, Toast.LENGTH_SHORT)
					.show();
		} else if (TextUtils.isEmpty(password)) {
			Toast.makeText(this, R.string.password_hit, Toast.LENGTH_SHORT)
					.show();
		} else if (TextUtils.isEmpty(host)) {
			Toast.makeText(this, R.string.host_hit, Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(port)) {
			Toast.makeText(this, R.string.port_hit, Toast.LENGTH_SHORT).show();
		} else {
			startLogin();
		}
	}

	/**
	 * 开始登录
	 */
	private void startLogin() {
		// Without a network, a dialog offers the wireless settings and login does not start.
		if (!NetworkUtils.isAvailable(this)) {
			DialogUtils.showDialog(LoginActivity.this,
					R.string.warning,
					R.string.internet_server_error_msg,
					R.string.cancel, R.string.network_settings,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(
									android.provider.Settings.ACTION_WIRELESS_SETTINGS));
						}
					});
		} else {
			// The button is disabled before the fetch. The fetcher gets the handler, host,
			// password and username, but not the port.
			showLoginProgress();
			ServerConfigFetcher serverConfigFetcher = new ServerConfigFetcher(
					LoginActivity.this);
			serverConfigFetcher.setHandler(handler);
			serverConfigFetcher.setHost(host);
			serverConfigFetcher.setPassword(password);
			serverConfigFetcher.setUsername(loginName);
			BeemApplication.getContext().getThreadPool().execute(serverConfigFetcher);
		}
	}

	/**
	 * 进度条提示
	 */
	private void showLoginProgress() {
		nextButton.setClickable(false);
		loadingDialog.setMessage(getString(R.string.login_ing));
		loadingDialog.show();
	}

	/**
	 * Handles message 11: it clears the earlier login config, saves the credentials to prefs, then
	 * binds. BIND_AUTO_CREATE creates the service if it is not running, and bound records whether
	 * binding succeeded.
	 */
	private void bindLoginService() {
		UserConfig.clearLoginConfig();
		AppInitializer.getPrefsHelper().savePref(
				"login_name", loginName);
		AppInitializer.getPrefsHelper().savePref("login_pwd",
				password);
		AppInitializer.getPrefsHelper().savePref("host", host);
		AppInitializer.getPrefsHelper().savePref("port", port);
		// Starts service and binds the client to service
		bound = bindService(serviceIntent, serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * 进入主页
	 */
	private void enterHome() {
		// Restore the login button and hide the progress
		handleError(null);
		// Clears the roaming store and token, and sets login_status so the next launch skips this
		// screen. startService keeps the service running after this screen finishes and its
		// binding ends.
		RoamingMessageStore.getInstance().clear();
		AppInitializer.getPrefsHelper().savePref("token", null);
		AppInitializer.getPrefsHelper().savePref(
				"login_status", true);
		startService(serviceIntent);
		startActivity(new Intent(this, MeltetraHome.class));
		finish();
	}

	/**
	 * Only a non-empty error unbinds the service and shows a toast; null or empty just re-enables
	 * the button and closes the indicator.
	 */
	private void handleError(String error) {

		if (!TextUtils.isEmpty(error)) {
			if (bound) {
				bound = false;
				unbindService(serviceConnection);
			}
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
		}
		// Change login button back
		nextButton.setClickable(true);
		loadingDialog.dismiss();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// The body runs once, on the first focus change, because the flag is set inside it; by
		// then the account layout has its width.
		while (!popupInitialized) {
			setupPopup();
			popupInitialized = true;
		}
	}

	void showPermissionSettings() {
		// Used when permissions were denied with no rationale allowed; it opens this app's details
		// page in system settings.
		Toast.makeText(this, R.string.permission_neverask, Toast.LENGTH_SHORT)
				.show();
		Intent intent = new Intent(
				android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		startActivity(intent);
	}

	void showPermissionRationale(final PermissionRequest request) {
		// The dialog's button continues the request through request.proceed.
		PermissionDialogs.showRationaleDialog(this,
				R.string.permission_rationale,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						request.proceed();
					}
				});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Results go to LoginPermissions, which calls validateAndLogin when every permission is
		// granted.
		LoginPermissions.handlePermissionResult(this, requestCode, grantResults);
	}
}
