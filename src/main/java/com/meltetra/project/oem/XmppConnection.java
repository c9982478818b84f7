package com.meltetra.project.oem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the XMPP connection: connect to the server, log in, and the text of the last
 * error.
 */
public abstract interface XmppConnection extends IInterface{
	public abstract boolean connect() throws RemoteException;
	public abstract boolean login() throws RemoteException;
	public abstract String getErrorMessage() throws RemoteException;

	public static abstract class XmppConnectionStub extends Binder implements XmppConnection{

		private static final String DESCRIPTOR = "com.meltetra.project.oem.XmppConnection";

		private static class XmppConnectionProxy implements XmppConnection{

			private IBinder remote;

			XmppConnectionProxy(IBinder remote){
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			private Parcel call(int code) throws RemoteException {
				Parcel parcelData = Parcel.obtain();
				Parcel parcelReply = Parcel.obtain();
				try{
					parcelData.writeInterfaceToken(DESCRIPTOR);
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

			@Override
			public boolean connect() throws RemoteException {
				Parcel parcelReply = call(1);
				try{
					return parcelReply.readInt() != 0;
				}
				finally{
					parcelReply.recycle();
				}
			}

			@Override
			public boolean login() throws RemoteException {
				Parcel parcelReply = call(2);
				try{
					return parcelReply.readInt() != 0;
				}
				finally{
					parcelReply.recycle();
				}
			}

			@Override
			public String getErrorMessage() throws RemoteException {
				Parcel parcelReply = call(3);
				try{
					return parcelReply.readString();
				}
				finally{
					parcelReply.recycle();
				}
			}
		}

		public XmppConnectionStub(){
			this.attachInterface(this, DESCRIPTOR);
		}

		public static XmppConnection asInterface(IBinder binder){
			if (binder == null){
				return null;
			}
			IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
			if (iinterface != null && (iinterface instanceof XmppConnection)){
				return (XmppConnection) iinterface;
			}
			return new XmppConnectionProxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel datain, Parcel reply, int flags) throws RemoteException{
			switch(code){
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case 1:
				datain.enforceInterface(DESCRIPTOR);
				boolean connected = connect();
				reply.writeNoException();
				reply.writeInt(connected ? 1 : 0);
				return true;
			case 2:
				datain.enforceInterface(DESCRIPTOR);
				boolean logged = login();
				reply.writeNoException();
				reply.writeInt(logged ? 1 : 0);
				return true;
			case 3:
				datain.enforceInterface(DESCRIPTOR);
				String message = getErrorMessage();
				reply.writeNoException();
				reply.writeString(message);
				return true;
			}
			return super.onTransact(code, datain, reply, flags);
		}
	}
}
