/*
 * Proxy and stub for the notice manager. Codes 1 and 2 add and remove listeners, and code 3 hands
 * one ExtMessage to the implementation's deliverExtMessage. Unlike the listener callbacks, these
 * calls wait for a reply, so an exception thrown by the stub's method comes back to the caller
 * through readException. None of the methods returns a value, so the proxy's transact recycles
 * both parcels itself and callers never see the reply.
 */
package com.meltetra.project.oem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the server's notices: register listeners, and hand a notice to all of them.
 */
public abstract interface ExtmsgManager extends IInterface{
	public abstract void addExtMessageListener(ExtMessageListener listener) throws RemoteException;
	public abstract void removeExtMessageListener(ExtMessageListener listener) throws RemoteException;
	public abstract void deliverExtMessage(ExtMessage message) throws RemoteException;

	public static abstract class ExtmsgManagerStub extends Binder implements ExtmsgManager{

		private static final String DESCRIPTOR = "com.meltetra.project.oem.ExtmsgManager";

		private static class ExtmsgManagerProxy implements ExtmsgManager{

			private IBinder remote;

			ExtmsgManagerProxy(IBinder remote){
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			/**
			 * The reply is read only for its exception header. Recycling both parcels in finally
			 * releases them whether the call succeeds or throws.
			 */
			private void transact(int code, Parcel parcelData) throws RemoteException {
				Parcel parcelReply = Parcel.obtain();
				try{
					remote.transact(code, parcelData, parcelReply, 0);
					parcelReply.readException();
				}
				finally{
					parcelReply.recycle();
					parcelData.recycle();
				}
			}

			/**
			 * Used only by add and remove. deliverExtMessage builds its own parcel because it
			 * sends a parcelable instead of a binder.
			 */
			private Parcel data(IInterface listener){
				Parcel parcelData = Parcel.obtain();
				parcelData.writeInterfaceToken(DESCRIPTOR);
				parcelData.writeStrongBinder((null != listener) ? listener.asBinder() : null);
				return parcelData;
			}

			@Override
			public void addExtMessageListener(ExtMessageListener listener) throws RemoteException {
				transact(1, data(listener));
			}

			@Override
			public void removeExtMessageListener(ExtMessageListener listener) throws RemoteException {
				transact(2, data(listener));
			}

			@Override
			public void deliverExtMessage(ExtMessage message) throws RemoteException {
				Parcel parcelData = Parcel.obtain();
				parcelData.writeInterfaceToken(DESCRIPTOR);
				// Uses the same 1/0 marker as the listener: the stub calls ExtMessage.CREATOR only
				// when it reads 1, and otherwise passes null.
				if (message != null){
					parcelData.writeInt(1);
					message.writeToParcel(parcelData, 0);
				}
				else{
					parcelData.writeInt(0);
				}
				transact(3, parcelData);
			}
		}

		public ExtmsgManagerStub(){
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ExtmsgManager asInterface(IBinder binder){
			if (binder == null){
				return null;
			}
			IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
			if (iinterface != null && (iinterface instanceof ExtmsgManager)){
				return (ExtmsgManager) iinterface;
			}
			return new ExtmsgManagerProxy(binder);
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
				// asInterface returns the listener object itself when it lives in this process,
				// and a new proxy around the binder otherwise.
				addExtMessageListener(ExtMessageListener.ExtMessageListenerStub.asInterface(datain.readStrongBinder()));
				reply.writeNoException();
				return true;
			case 2:
				datain.enforceInterface(DESCRIPTOR);
				removeExtMessageListener(ExtMessageListener.ExtMessageListenerStub.asInterface(datain.readStrongBinder()));
				reply.writeNoException();
				return true;
			case 3:
				datain.enforceInterface(DESCRIPTOR);
				deliverExtMessage(datain.readInt() != 0 ? ExtMessage.CREATOR.createFromParcel(datain) : null);
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, datain, reply, flags);
		}
	}
}
