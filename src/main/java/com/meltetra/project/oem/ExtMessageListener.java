/*
 * One-way callback that carries a server notice (ExtMessage) to a listener, which may be in
 * another process. The proxy writes the token, a 1/0 presence marker and the parcelled message as
 * transaction 1 with FLAG_ONEWAY, so the sender neither waits nor learns of failures in the
 * listener. The stub's onTransact reads those fields in the same order and calls
 * processExtMessage, passing null when the marker is 0.
 */
package com.meltetra.project.oem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told of each notice (<extmsg>) the server pushes.
 */
public abstract interface ExtMessageListener extends IInterface{
	public abstract void processExtMessage(ExtMessage message) throws RemoteException;

	public static abstract class ExtMessageListenerStub extends Binder implements ExtMessageListener{

		private static final String DESCRIPTOR = "com.meltetra.project.oem.ExtMessageListener";

		private static class ExtMessageListenerProxy implements ExtMessageListener{

			private IBinder remote;

			ExtMessageListenerProxy(IBinder remote){
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void processExtMessage(ExtMessage message) throws RemoteException {
				Parcel parcelData = Parcel.obtain();
				try{
					parcelData.writeInterfaceToken(DESCRIPTOR);
					// The marker lets a null message cross the binder: the message's own parcel
					// data follows only a 1.
					if (message != null){
						parcelData.writeInt(1);
						message.writeToParcel(parcelData, 0);
					}
					else{
						parcelData.writeInt(0);
					}
					remote.transact(1, parcelData, null, IBinder.FLAG_ONEWAY);
				}
				finally{
					parcelData.recycle();
				}
			}
		}

		public ExtMessageListenerStub(){
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ExtMessageListener asInterface(IBinder binder){
			if (binder == null){
				return null;
			}
			IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
			if (iinterface != null && (iinterface instanceof ExtMessageListener)){
				return (ExtMessageListener) iinterface;
			}
			return new ExtMessageListenerProxy(binder);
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
				// Nothing is written to reply, because a one-way caller never reads it.
				processExtMessage(datain.readInt() != 0 ? ExtMessage.CREATOR.createFromParcel(datain) : null);
				return true;
			}
			return super.onTransact(code, datain, reply, flags);
		}
	}
}
