/*
 * Carries the chat-created callback across a binder. asInterface hands a caller the stub itself
 * when it lives in the same process, and otherwise a proxy. The proxy writes the chat's binder and
 * a 1/0 flag after the token as transaction 1, and the stub's onTransact reads them back in that
 * order and calls chatCreated on the subclass. The call is one-way, so the caller neither waits
 * nor gets a reply or a remote exception back.
 */
package com.meltetra.project.oem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told when a chat is created, by this side (createdLocally) or by a message from the other side.
 */
public abstract interface ChatCreationListener extends IInterface{
	public abstract void chatCreated(IChat chat, boolean createdLocally) throws RemoteException;

	public static abstract class ChatCreationListenerStub extends Binder implements ChatCreationListener{

		private static final String DESCRIPTOR = "com.meltetra.project.oem.ChatCreationListener";

		private static class ChatCreationListenerProxy implements ChatCreationListener{

			private IBinder remote;

			ChatCreationListenerProxy(IBinder remote){
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void chatCreated(IChat chat, boolean createdLocally) throws RemoteException {
				Parcel parcelData = Parcel.obtain();
				try{
					parcelData.writeInterfaceToken(DESCRIPTOR);
					parcelData.writeStrongBinder((null != chat) ? chat.asBinder() : null);
					parcelData.writeInt(createdLocally ? 1 : 0);
					// FLAG_ONEWAY with a null reply parcel makes transact return once the call is
					// queued, so nothing can be read back.
					remote.transact(1, parcelData, null, IBinder.FLAG_ONEWAY);
				}
				finally{
					parcelData.recycle();
				}
			}
		}

		public ChatCreationListenerStub(){
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ChatCreationListener asInterface(IBinder binder){
			if (binder == null){
				return null;
			}
			IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
			// queryLocalInterface finds the stub registered by attachInterface when the binder
			// belongs to this process, so local calls build no parcel at all.
			if (iinterface != null && (iinterface instanceof ChatCreationListener)){
				return (ChatCreationListener) iinterface;
			}
			return new ChatCreationListenerProxy(binder);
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
				chatCreated(IChat.Stub.asInterface(datain.readStrongBinder()), datain.readInt() != 0);
				return true;
			}
			return super.onTransact(code, datain, reply, flags);
		}
	}
}
