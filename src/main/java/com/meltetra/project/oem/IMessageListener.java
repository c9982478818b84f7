/*
 * Binder transport for ChatListener callbacks. The proxy sends processMessage as code 1 (the chat
 * binder, then a 1/0 marker and the message) and stateChanged as code 2 (the chat binder only).
 * Both are one-way transactions that are queued without waiting for the listener. The stub's
 * onTransact reads the fields back in that order, rebuilds the chat with IChat.Stub.asInterface
 * and calls the subclass.
 */
package com.meltetra.project.oem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder form of ChatListener, the listener a chat window registers on its IChat.
 */
public abstract interface IMessageListener extends ChatListener{

	public static abstract class MessageListenerStub extends Binder implements IMessageListener{

		private static final String DESCRIPTOR = "com.meltetra.project.oem.IMessageListener";

		private static class MessageListenerProxy implements IMessageListener{

			private IBinder remote;

			MessageListenerProxy(IBinder remote){
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void processMessage(IChat chat, ChatMessage message) throws RemoteException {
				Parcel parcelData = Parcel.obtain();
				try{
					parcelData.writeInterfaceToken(DESCRIPTOR);
					// The chat goes as a binder reference, not a copy, so the listener can call
					// back into that same chat object.
					parcelData.writeStrongBinder((null != chat) ? chat.asBinder() : null);
					if (message != null){
						parcelData.writeInt(1);
						message.writeToParcel(parcelData, 0);
					}
					else{
						parcelData.writeInt(0);
					}
					// One-way: the sender does not wait for the listener.
					remote.transact(1, parcelData, null, IBinder.FLAG_ONEWAY);
				}
				finally{
					parcelData.recycle();
				}
			}

			@Override
			public void stateChanged(IChat chat) throws RemoteException {
				Parcel parcelData = Parcel.obtain();
				try{
					parcelData.writeInterfaceToken(DESCRIPTOR);
					parcelData.writeStrongBinder((null != chat) ? chat.asBinder() : null);
					remote.transact(2, parcelData, null, IBinder.FLAG_ONEWAY);
				}
				finally{
					parcelData.recycle();
				}
			}
		}

		public MessageListenerStub(){
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IMessageListener asInterface(IBinder binder){
			if (binder == null){
				return null;
			}
			IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
			// The IChat stub unpacks its ChatListener arguments through this method. A
			// same-process listener that extends MessageListenerStub is therefore returned here as
			// itself.
			if (iinterface != null && (iinterface instanceof IMessageListener)){
				return (IMessageListener) iinterface;
			}
			return new MessageListenerProxy(binder);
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
			{
				datain.enforceInterface(DESCRIPTOR);
				// A null chat binder gives a null chat and a 0 marker gives a null message, and
				// both reach processMessage as null.
				IChat chat = IChat.Stub.asInterface(datain.readStrongBinder());
				ChatMessage message = datain.readInt() != 0 ? ChatMessage.CREATOR.createFromParcel(datain) : null;
				processMessage(chat, message);
				return true;
			}
			case 2:
				datain.enforceInterface(DESCRIPTOR);
				stateChanged(IChat.Stub.asInterface(datain.readStrongBinder()));
				return true;
			}
			return super.onTransact(code, datain, reply, flags);
		}
	}
}
