/*
 * Proxy and stub for the room manager. The proxy's data() writes the token and then any string
 * arguments in call order, so sendMessage's five strings and sendPresence's two travel as a flat
 * run. The stub reads them back with the same number of readString calls in the same order, and
 * getJoinedRooms adds its refresh flag after the user. Codes 1 to 6 follow the declaration order.
 * Only code 1 returns a value, and every other case falls out of the switch to one shared
 * no-exception reply.
 */
package com.meltetra.project.oem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder contract of the rooms: the rooms a user belongs to, entering a room, and sending to it.
 */
public abstract interface MultiUserChatManager extends IInterface{
	public abstract List<String> getJoinedRooms(String user, boolean forceRefresh) throws RemoteException;
	public abstract void addChatCreationListener(ChatCreationListener listener) throws RemoteException;
	public abstract void removeChatCreationListener(ChatCreationListener listener) throws RemoteException;
	public abstract void receivePresence() throws RemoteException;
	public abstract void sendMessage(String to, String senderjid, String mUID, String msg, String rtf) throws RemoteException;
	public abstract void sendPresence(String to, String Rjid) throws RemoteException;

	public static abstract class Stub extends Binder implements MultiUserChatManager{

		private static final String DESCRIPTOR = "com.meltetra.project.oem.MultiUserChatManager";

		private static class Proxy implements MultiUserChatManager{

			private IBinder remote;

			Proxy(IBinder remote){
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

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
			 * With no arguments it writes just the token, which is how the listener calls and
			 * receivePresence begin their parcels.
			 */
			private Parcel data(String... args){
				Parcel parcelData = Parcel.obtain();
				parcelData.writeInterfaceToken(DESCRIPTOR);
				// Each string, null included, is written as its own field, and the order of args
				// is the order the stub reads them.
				for (String arg : args){
					parcelData.writeString(arg);
				}
				return parcelData;
			}

			@Override
			public List<String> getJoinedRooms(String user, boolean forceRefresh) throws RemoteException {
				Parcel parcelData = data(user);
				// The flag follows the user string, and swapping them would make the stub read the
				// wrong field types.
				parcelData.writeInt(forceRefresh ? 1 : 0);
				Parcel reply = transact(1, parcelData);
				// createStringArrayList rebuilds the list written by the stub's writeStringList,
				// and returns null if the stub wrote a null list.
				List<String> rooms = reply.createStringArrayList();
				reply.recycle();
				return rooms;
			}

			@Override
			public void addChatCreationListener(ChatCreationListener listener) throws RemoteException {
				Parcel parcelData = data();
				parcelData.writeStrongBinder((null != listener) ? listener.asBinder() : null);
				transact(2, parcelData).recycle();
			}

			@Override
			public void removeChatCreationListener(ChatCreationListener listener) throws RemoteException {
				Parcel parcelData = data();
				parcelData.writeStrongBinder((null != listener) ? listener.asBinder() : null);
				transact(3, parcelData).recycle();
			}

			@Override
			public void receivePresence() throws RemoteException {
				transact(4, data()).recycle();
			}

			@Override
			public void sendMessage(String to, String senderjid, String mUID, String msg, String rtf) throws RemoteException {
				transact(5, data(to, senderjid, mUID, msg, rtf)).recycle();
			}

			@Override
			public void sendPresence(String to, String Rjid) throws RemoteException {
				transact(6, data(to, Rjid)).recycle();
			}
		}

		public Stub(){
			this.attachInterface(this, DESCRIPTOR);
		}

		public static MultiUserChatManager asInterface(IBinder binder){
			if (binder == null){
				return null;
			}
			IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
			if (iinterface != null && (iinterface instanceof MultiUserChatManager)){
				return (MultiUserChatManager) iinterface;
			}
			return new Proxy(binder);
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
			// Codes outside 1 to 6 are passed to Binder before the token is checked.
			if (code < 1 || code > 6){
				return super.onTransact(code, datain, reply, flags);
			}
			datain.enforceInterface(DESCRIPTOR);
			switch(code){
			case 1:
			{
				String user = datain.readString();
				// The user string is taken from the parcel before the flag that follows it,
				// matching the order the proxy wrote them.
				List<String> rooms = getJoinedRooms(user, datain.readInt() != 0);
				reply.writeNoException();
				reply.writeStringList(rooms);
				return true;
			}
			case 2:
				addChatCreationListener(ChatCreationListener.ChatCreationListenerStub.asInterface(datain.readStrongBinder()));
				break;
			case 3:
				removeChatCreationListener(ChatCreationListener.ChatCreationListenerStub.asInterface(datain.readStrongBinder()));
				break;
			case 4:
				receivePresence();
				break;
			case 5:
				// Java evaluates arguments left to right, so the five reads fill to, senderjid,
				// mUID, msg and rtf in the order the proxy wrote them.
				sendMessage(datain.readString(), datain.readString(), datain.readString(), datain.readString(), datain.readString());
				break;
			case 6:
				sendPresence(datain.readString(), datain.readString());
				break;
			}
			reply.writeNoException();
			return true;
		}
	}
}
