/*
 * Proxy and stub for the service contract that BeemService's binder implements. Codes 1 and 3 to 6
 * each return a single binder, either the connection or one of the managers. The proxy reads it
 * with binderCall and wraps it in that type's own asInterface, so the caller gets the local object
 * in-process and a proxy otherwise. Code 2 returns a boolean, and code 7 sends a presence
 * parcelable with no result. On the stub, the binder cases only store their result, and a shared
 * tail writes the no-exception header and then that binder, or null when a manager is absent.
 */
package com.meltetra.project.oem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of BeemService: the connection and, once logged in, its chat, room, contact and
 * vCard managers (null before login).
 */
public abstract interface IConnectionService extends IInterface{
	public abstract XmppConnection createConnection() throws RemoteException;
	public abstract boolean isConnect() throws RemoteException;
	public abstract ChatManager getChatManager() throws RemoteException;
	public abstract MultiUserChatManager GetMUC() throws RemoteException;
	public abstract Roster getRoster() throws RemoteException;
	public abstract IVCardManager getVCardManager() throws RemoteException;
	public abstract void sendPresencePacket(OrgRefreshEvent presence) throws RemoteException;

	public static abstract class ConnectionServiceStub extends Binder implements IConnectionService{

		private static final String DESCRIPTOR = "com.meltetra.project.oem.IConnectionService";

		private static class ConnectionServiceProxy implements IConnectionService{

			private IBinder remote;

			ConnectionServiceProxy(IBinder remote){
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			/**
			 * Blocks for the reply and returns it unread. The request parcel is recycled in every
			 * case, and the reply is recycled here if the transaction throws a RemoteException.
			 */
			private Parcel transact(int code, Parcel parcelData) throws RemoteException {
				Parcel parcelReply = Parcel.obtain();
				try{
					remote.transact(code, parcelData, parcelReply, 0);
					parcelReply.readException();
					return parcelReply;
				}
				catch (RemoteException e){
					parcelReply.recycle();
					throw e;
				}
				finally{
					parcelData.recycle();
				}
			}

			private Parcel data(){
				Parcel parcelData = Parcel.obtain();
				parcelData.writeInterfaceToken(DESCRIPTOR);
				return parcelData;
			}

			/**
			 * Runs a call whose reply is one binder.
			 */
			private IBinder binderCall(int code) throws RemoteException {
				// readException inside transact has already consumed the stub's header, so the
				// next field is the result binder.
				Parcel reply = transact(code, data());
				IBinder binder = reply.readStrongBinder();
				reply.recycle();
				return binder;
			}

			@Override
			public XmppConnection createConnection() throws RemoteException {
				// asInterface maps a null binder to null, so a stub that returned no connection
				// yields null here instead of a proxy.
				return XmppConnection.XmppConnectionStub.asInterface(binderCall(1));
			}

			@Override
			public boolean isConnect() throws RemoteException {
				Parcel reply = transact(2, data());
				boolean connected = reply.readInt() != 0;
				reply.recycle();
				return connected;
			}

			@Override
			public ChatManager getChatManager() throws RemoteException {
				return ChatManager.ChatManagerStub.asInterface(binderCall(3));
			}

			@Override
			public MultiUserChatManager GetMUC() throws RemoteException {
				return MultiUserChatManager.Stub.asInterface(binderCall(4));
			}

			@Override
			public Roster getRoster() throws RemoteException {
				return Roster.RosterStub.asInterface(binderCall(5));
			}

			@Override
			public IVCardManager getVCardManager() throws RemoteException {
				return IVCardManager.IVCardManagerStub.asInterface(binderCall(6));
			}

			@Override
			public void sendPresencePacket(OrgRefreshEvent presence) throws RemoteException {
				Parcel parcelData = data();
				// Uses the same 1/0 presence marker as the other parcelable arguments, and the
				// stub passes null to sendPresencePacket when it reads 0.
				if (presence != null){
					parcelData.writeInt(1);
					presence.writeToParcel(parcelData, 0);
				}
				else{
					parcelData.writeInt(0);
				}
				transact(7, parcelData).recycle();
			}
		}

		public ConnectionServiceStub(){
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IConnectionService asInterface(IBinder binder){
			if (binder == null){
				return null;
			}
			IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
			if (iinterface != null && (iinterface instanceof IConnectionService)){
				return (IConnectionService) iinterface;
			}
			return new ConnectionServiceProxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel datain, Parcel reply, int flags) throws RemoteException{
			if (code == INTERFACE_TRANSACTION){
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Unknown codes skip the token check and go to Binder's default handling.
			if (code < 1 || code > 7){
				return super.onTransact(code, datain, reply, flags);
			}
			datain.enforceInterface(DESCRIPTOR);
			// Holds the result of the binder-returning cases for the common reply at the end.
			// Cases 2 and 7 return early because their reply carries no binder.
			IInterface result = null;
			switch(code){
			case 1:
				result = createConnection();
				break;
			case 2:
			{
				boolean connected = isConnect();
				reply.writeNoException();
				reply.writeInt(connected ? 1 : 0);
				return true;
			}
			case 3:
				result = getChatManager();
				break;
			case 4:
				result = GetMUC();
				break;
			case 5:
				result = getRoster();
				break;
			case 6:
				result = getVCardManager();
				break;
			case 7:
				sendPresencePacket(datain.readInt() != 0 ? OrgRefreshEvent.CREATOR.createFromParcel(datain) : null);
				reply.writeNoException();
				return true;
			}
			reply.writeNoException();
			reply.writeStrongBinder((null != result) ? result.asBinder() : null);
			return true;
		}
	}
}
