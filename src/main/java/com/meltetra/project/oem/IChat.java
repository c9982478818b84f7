/*
 * Proxy and stub for a single chat. Thirteen transaction codes map one-to-one to the methods in
 * declaration order, from isOpen as 1 to setsender as 13. The proxy builds each request with
 * data(), appends the arguments and sends it through transact, which blocks, rethrows a remote
 * exception and returns the reply for the getters to read. The stub hands codes outside 1 to 13 to
 * Binder before checking the token. It answers the getters inside their own cases and lets the
 * methods without a result fall out of the switch to one shared no-exception reply.
 */
package com.meltetra.project.oem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder contract of one chat (a person or a room): send a message, its history, its listeners,
 * whether a window shows it, its unread count and the other side's chat state.
 */
public abstract interface IChat extends IInterface{
	public abstract boolean isOpen() throws RemoteException;
	public abstract void setOpen(boolean open) throws RemoteException;
	public abstract int getCount() throws RemoteException;
	public abstract void setCount(int count) throws RemoteException;
	public abstract void sendMessage(ChatMessage message) throws RemoteException;
	public abstract List<ChatMessage> getMessages() throws RemoteException;
	public abstract void addMessageListener(ChatListener listener) throws RemoteException;
	public abstract void removeMessageListener(ChatListener listener) throws RemoteException;
	public abstract Participant getParticipant() throws RemoteException;
	public abstract String getState() throws RemoteException;
	public abstract void setState(String state) throws RemoteException;
	public abstract String getsender() throws RemoteException;
	public abstract void setsender(String sender) throws RemoteException;

	public static abstract class Stub extends Binder implements IChat{

		private static final String DESCRIPTOR = "com.meltetra.project.oem.IChat";

		private static class Proxy implements IChat{

			private IBinder remote;

			Proxy(IBinder remote){
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			/**
			 * Sends the arguments already written after the token and returns the reply, which
			 * the caller reads and recycles.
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
			 * Writes only the interface token. Each caller appends its own arguments after it, in
			 * the order the stub reads them.
			 */
			private Parcel data(){
				Parcel parcelData = Parcel.obtain();
				parcelData.writeInterfaceToken(DESCRIPTOR);
				return parcelData;
			}

			@Override
			public boolean isOpen() throws RemoteException {
				Parcel reply = transact(1, data());
				// Booleans cross the binder as an int, 1 for true and 0 for false, and any
				// non-zero value reads back as true.
				boolean open = reply.readInt() != 0;
				reply.recycle();
				return open;
			}

			@Override
			public void setOpen(boolean open) throws RemoteException {
				Parcel parcelData = data();
				parcelData.writeInt(open ? 1 : 0);
				transact(2, parcelData).recycle();
			}

			@Override
			public int getCount() throws RemoteException {
				Parcel reply = transact(3, data());
				int count = reply.readInt();
				reply.recycle();
				return count;
			}

			@Override
			public void setCount(int count) throws RemoteException {
				Parcel parcelData = data();
				parcelData.writeInt(count);
				transact(4, parcelData).recycle();
			}

			@Override
			public void sendMessage(ChatMessage message) throws RemoteException {
				Parcel parcelData = data();
				// Writes a 1 marker followed by the message's parcel data, or a lone 0 for null,
				// which the stub turns back into a null argument.
				if (message != null){
					parcelData.writeInt(1);
					message.writeToParcel(parcelData, 0);
				}
				else{
					parcelData.writeInt(0);
				}
				transact(5, parcelData).recycle();
			}

			@Override
			public List<ChatMessage> getMessages() throws RemoteException {
				Parcel reply = transact(6, data());
				// createTypedArrayList reads a length and then each ChatMessage through its
				// CREATOR. A null list written by the stub's writeTypedList comes back as null.
				List<ChatMessage> messages = reply.createTypedArrayList(ChatMessage.CREATOR);
				reply.recycle();
				return messages;
			}

			@Override
			public void addMessageListener(ChatListener listener) throws RemoteException {
				Parcel parcelData = data();
				// A null listener is sent as a null binder, and the stub's asInterface turns it
				// back into null.
				parcelData.writeStrongBinder((null != listener) ? listener.asBinder() : null);
				transact(7, parcelData).recycle();
			}

			@Override
			public void removeMessageListener(ChatListener listener) throws RemoteException {
				Parcel parcelData = data();
				parcelData.writeStrongBinder((null != listener) ? listener.asBinder() : null);
				transact(8, parcelData).recycle();
			}

			@Override
			public Participant getParticipant() throws RemoteException {
				Parcel reply = transact(9, data());
				// The reply uses the same 1/0 marker as the parcelable arguments, so a null
				// participant on the stub comes back as null here.
				Participant participant = reply.readInt() != 0 ? Participant.CREATOR.createFromParcel(reply) : null;
				reply.recycle();
				return participant;
			}

			@Override
			public String getState() throws RemoteException {
				Parcel reply = transact(10, data());
				String state = reply.readString();
				reply.recycle();
				return state;
			}

			@Override
			public void setState(String state) throws RemoteException {
				Parcel parcelData = data();
				parcelData.writeString(state);
				transact(11, parcelData).recycle();
			}

			@Override
			public String getsender() throws RemoteException {
				Parcel reply = transact(12, data());
				String sender = reply.readString();
				reply.recycle();
				return sender;
			}

			@Override
			public void setsender(String sender) throws RemoteException {
				Parcel parcelData = data();
				parcelData.writeString(sender);
				transact(13, parcelData).recycle();
			}
		}

		public Stub(){
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IChat asInterface(IBinder binder){
			if (binder == null){
				return null;
			}
			IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
			if (iinterface != null && (iinterface instanceof IChat)){
				return (IChat) iinterface;
			}
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel datain, Parcel reply, int flags) throws RemoteException{
			// INTERFACE_TRANSACTION is answered with the descriptor so a binder client can ask
			// which contract this object implements.
			if (code == INTERFACE_TRANSACTION){
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Codes outside the contract go to Binder.onTransact before enforceInterface, so an
			// unknown call never reaches the token check below.
			if (code < 1 || code > 13){
				return super.onTransact(code, datain, reply, flags);
			}
			// One token check serves every case. It must run before any argument is read, because
			// the proxy writes the token first in each request.
			datain.enforceInterface(DESCRIPTOR);
			switch(code){
			case 1:
			{
				boolean open = isOpen();
				reply.writeNoException();
				reply.writeInt(open ? 1 : 0);
				return true;
			}
			case 2:
				setOpen(datain.readInt() != 0);
				break;
			case 3:
			{
				int count = getCount();
				reply.writeNoException();
				reply.writeInt(count);
				return true;
			}
			case 4:
				setCount(datain.readInt());
				break;
			case 5:
				sendMessage(datain.readInt() != 0 ? ChatMessage.CREATOR.createFromParcel(datain) : null);
				break;
			case 6:
			{
				List<ChatMessage> messages = getMessages();
				reply.writeNoException();
				reply.writeTypedList(messages);
				return true;
			}
			case 7:
				// A ChatListener binder is unpacked through IMessageListener's stub, so the
				// listener arrives as an IMessageListener: the object itself in this process, or
				// otherwise a proxy that calls it under that descriptor.
				addMessageListener(IMessageListener.MessageListenerStub.asInterface(datain.readStrongBinder()));
				break;
			case 8:
				removeMessageListener(IMessageListener.MessageListenerStub.asInterface(datain.readStrongBinder()));
				break;
			case 9:
			{
				Participant participant = getParticipant();
				reply.writeNoException();
				if (participant != null){
					reply.writeInt(1);
					// Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which marks the
					// participant as a return value instead of an argument.
					participant.writeToParcel(reply, 1);
				}
				else{
					reply.writeInt(0);
				}
				return true;
			}
			case 10:
			// Both string getters share one reply path, and the code decides which method supplies
			// the value.
			case 12:
			{
				String value = code == 10 ? getState() : getsender();
				reply.writeNoException();
				reply.writeString(value);
				return true;
			}
			case 11:
				setState(datain.readString());
				break;
			case 13:
				setsender(datain.readString());
				break;
			}
			// The setters reply with no value.
			reply.writeNoException();
			return true;
		}
	}
}
