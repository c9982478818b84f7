/*
 * Binds to BeemService when views are set up and, once connected, gets the RoomManager from the
 * IConnectionService binder and appends its room list to rooms, which subclasses read. A
 * disconnect empties rooms and sets mucService back to null, so subclasses must check for null
 * before using it. onDestroy unbinds only when the earlier bind call returned true. onSuccess and
 * request do nothing here.
 */
package com.meltetra.project.oem.activity.search;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;

import com.ralsaria.framework2.core.BaseSwipeRefreshFragment;
import com.meltetra.project.oem.BeemService;
import com.meltetra.project.oem.IConnectionService;
import com.meltetra.project.oem.service.RoomManager;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.muc.HostedRoom;

public abstract class MucServiceFragment extends BaseSwipeRefreshFragment
{
	/**
	 * 群聊服务
	 */
	protected RoomManager mucService;

	/**
	 * 服务连接桥
	 */
	private final ServiceConnection serviceConnection = new MucServiceConnection();
	/**
	 * 已有的公开的群
	 */
	protected final List<HostedRoom> rooms = new ArrayList<HostedRoom>();
	/**
	 * True only if bindService succeeded; onDestroy unbinds only then.
	 */
	private boolean bound = false;

	public MucServiceFragment(int resId)
	{
		super(resId);
	}

	@Override
	protected void initViews(View view)
	{
		Intent chatServiceIntent = new Intent(BeemService.SERVICE_ACTION);
		chatServiceIntent.setClass(getActivity(), BeemService.class);
		// Binding is asynchronous; mucService stays null until onServiceConnected runs.
		bound = getActivity().bindService(chatServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		super.initViews(view);
	}

	/**
	 * 服务连接桥
	 *
	 */
	private class MucServiceConnection implements ServiceConnection
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			try
			{
				IConnectionService connectionService = IConnectionService.ConnectionServiceStub.asInterface(service);
				mucService = (RoomManager) connectionService.GetMUC();
				// Rooms are appended rather than replaced; onServiceDisconnected empties the list,
				// so a reconnect does not duplicate entries.
				List<HostedRoom> availableRooms = mucService.getRooms(false, true, null, null, null);
				rooms.addAll(availableRooms);
			}
			catch (RemoteException e)
			{
				// If the remote call fails, mucService keeps its previous value and rooms gains
				// nothing.
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			rooms.clear();
			mucService = null;
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (bound)
		{
			getActivity().unbindService(serviceConnection);
		}
	}

	@Override
	public void onSuccess(String response)
	{
	}
	
	@Override
	public void request()
	{
	}
}
