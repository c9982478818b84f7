/*
 * Gives people-related screens a binding to BeemService. initView binds before the base class
 * builds its views. The service field receives the IConnectionService proxy once the connection
 * arrives. Subclasses react through the onServiceConnected and setupRefresh hooks, and the refresh
 * callbacks are empty here.
 */
package com.meltetra.project.oem.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.ralsaria.framework2.core.BaseRefreshActivity;
import com.meltetra.project.oem.BeemService;
import com.meltetra.project.oem.IConnectionService;

public abstract class BasePeopleActivity extends BaseRefreshActivity {

	protected Intent serviceIntent;

	protected IConnectionService service;
	private final ServiceConnection serviceConnection = new BoundServiceConnection();
	/**
	 * Holds the result of bindService, so onDestroy unbinds only when binding succeeded.
	 */
	private boolean bound = false;

	public BasePeopleActivity(int layoutResId) {
		super(layoutResId);
	}
		
	private class BoundServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				BasePeopleActivity.this.service = IConnectionService.ConnectionServiceStub.asInterface(service);
				// The hook runs after service is assigned, so subclasses can use it there. A
				// RemoteException from the hook is printed and service stays set.
				BasePeopleActivity.this.onServiceConnected();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// setupRefresh runs while service still holds the old proxy. After this, service is
			// null until the next connection.
			BasePeopleActivity.this.setupRefresh();
			BasePeopleActivity.this.service = null;
		}
	}
	
	protected void onServiceConnected() throws RemoteException{
		
	}
	
	protected void setupRefresh(){
		
	}

	@Override
	public void initView() {
		serviceIntent = new Intent(BeemService.SERVICE_ACTION);
		serviceIntent.setClass(this, BeemService.class);
		bound = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
		super.initView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bound) {
			bound = false;
			unbindService(serviceConnection);
		}
	}
	
	@Override
	public void onSuccess(String json) {
		
		
	}

	@Override
	public void request() {
		
	}
}
