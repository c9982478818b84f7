/*
 * Proxy and stub for the one-to-one chat manager. Each proxy method starts from data(), which
 * writes the token and one binder argument, appends any other arguments, and sends the parcel
 * through transact. transact waits for the reply and rethrows an exception the stub sent back. The
 * stub's onTransact checks the token, rebuilds the arguments in the same order, calls the abstract
 * method and writes the no-exception header and then any result. Codes 1 to 4 stand for
 * createChat, addChatCreationListener, removeChatCreationListener and deleteChatNotification, and
 * both sides must keep that mapping and the field order.
 */
package com.meltetra.project.oem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the one-to-one chats: open a chat with a contact, hear of chats the other
 * side starts, and clear a chat's notification.
 */
public abstract interface ChatManager extends IInterface{
	public abstract IChat createChat(Participant contact, IMessageListener listener) throws RemoteException;
	public abstract void addChatCreationListener(ChatCreationListener listener) throws RemoteException;
	public abstract void removeChatCreationListener(ChatCreationListener listener) throws RemoteException;
	public abstract void deleteChatNotification(IChat chat) throws RemoteException;

	public static abstract class ChatManagerStub extends Binder implements ChatManager{

		private static final String DESCRIPTOR = "com.meltetra.project.oem.ChatManager";

		private static class ChatManagerProxy implements ChatManager{

			private IBinder remote;

			ChatManagerProxy(IBinder remote){
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			/**
			 * Returns the reply unread, so the caller must read and recycle it. The request parcel
			 * is recycled here in every case, and the reply is recycled here if the transaction
			 * throws a RemoteException.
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

			/**
			 * Writes the token and then the argument's binder, or null, so the first field after
			 * the token is always a binder. This is why createChat sends the listener before the
			 * contact.
			 */
			private Parcel data(IInterface binderArg){
				Parcel parcelData = Parcel.obtain();
				parcelData.writeInterfaceToken(DESCRIPTOR);
				parcelData.writeStrongBinder((null != binderArg) ? binderArg.asBinder() : null);
				return parcelData;
			}

			@Override
			public IChat createChat(Participant contact, IMessageListener listener) throws RemoteException {
				Parcel parcelData = data(listener);
				// A 1 or 0 marker tells the stub whether Participant data follows, so a null
				// contact travels as a single 0 and comes back as null.
				if (contact != null){
					parcelData.writeInt(1);
					contact.writeToParcel(parcelData, 0);
				}
				else{
					parcelData.writeInt(0);
				}
				Parcel reply = transact(1, parcelData);
				IChat chat = IChat.Stub.asInterface(reply.readStrongBinder());
				reply.recycle();
				return chat;
			}

			@Override
			public void addChatCreationListener(ChatCreationListener listener) throws RemoteException {
				transact(2, data(listener)).recycle();
			}

			@Override
			public void removeChatCreationListener(ChatCreationListener listener) throws RemoteException {
				transact(3, data(listener)).recycle();
			}

			@Override
			public void deleteChatNotification(IChat chat) throws RemoteException {
				transact(4, data(chat)).recycle();
			}
		}

		public ChatManagerStub(){
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ChatManager asInterface(IBinder binder){
			if (binder == null){
				return null;
			}
			IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
			if (iinterface != null && (iinterface instanceof ChatManager)){
				return (ChatManager) iinterface;
			}
			return new ChatManagerProxy(binder);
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
				// The read order must match the proxy: the listener binder first, then the contact
				// marker and its data.
				IMessageListener listener = IMessageListener.MessageListenerStub.asInterface(datain.readStrongBinder());
				Participant contact = datain.readInt() != 0 ? Participant.CREATOR.createFromParcel(datain) : null;
				IChat chat = createChat(contact, listener);
				// The no-exception header goes before the result because the proxy's readException
				// consumes it before reading the chat binder.
				reply.writeNoException();
				reply.writeStrongBinder((null != chat) ? chat.asBinder() : null);
				return true;
			}
			case 2:
				datain.enforceInterface(DESCRIPTOR);
				addChatCreationListener(ChatCreationListener.ChatCreationListenerStub.asInterface(datain.readStrongBinder()));
				reply.writeNoException();
				return true;
			case 3:
				datain.enforceInterface(DESCRIPTOR);
				removeChatCreationListener(ChatCreationListener.ChatCreationListenerStub.asInterface(datain.readStrongBinder()));
				reply.writeNoException();
				return true;
			case 4:
				datain.enforceInterface(DESCRIPTOR);
				deleteChatNotification(IChat.Stub.asInterface(datain.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, datain, reply, flags);
		}
	}
}
