package com.meltetra.project.oem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder contract of the user's contact list: the contacts, a contact's presence, and adding a
 * contact.
 */
public abstract interface Roster extends IInterface{
	public abstract Participant addContact(String jid, String name, String[] groups) throws RemoteException;
	public abstract Participant getContact(String jid) throws RemoteException;
	public abstract List<Participant> getContactList() throws RemoteException;
	public abstract OrgRefreshEvent getPresence(String jid) throws RemoteException;
	public abstract void reload() throws RemoteException;

	public static abstract class RosterStub extends Binder implements Roster{

		private static final String DESCRIPTOR = "com.meltetra.project.oem.Roster";

		private static class RosterProxy implements Roster{

			private IBinder remote;

			RosterProxy(IBinder remote){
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

			private Parcel data(String jid){
				Parcel parcelData = Parcel.obtain();
				parcelData.writeInterfaceToken(DESCRIPTOR);
				parcelData.writeString(jid);
				return parcelData;
			}

			private Participant readParticipant(Parcel reply){
				Participant participant = reply.readInt() != 0 ? Participant.CREATOR.createFromParcel(reply) : null;
				reply.recycle();
				return participant;
			}

			@Override
			public Participant addContact(String jid, String name, String[] groups) throws RemoteException {
				Parcel parcelData = data(jid);
				parcelData.writeString(name);
				parcelData.writeStringArray(groups);
				return readParticipant(transact(1, parcelData));
			}

			@Override
			public Participant getContact(String jid) throws RemoteException {
				return readParticipant(transact(2, data(jid)));
			}

			@Override
			public List<Participant> getContactList() throws RemoteException {
				Parcel reply = transact(3, data(null));
				List<Participant> contacts = reply.createTypedArrayList(Participant.CREATOR);
				reply.recycle();
				return contacts;
			}

			@Override
			public OrgRefreshEvent getPresence(String jid) throws RemoteException {
				Parcel reply = transact(4, data(jid));
				OrgRefreshEvent presence = reply.readInt() != 0 ? OrgRefreshEvent.CREATOR.createFromParcel(reply) : null;
				reply.recycle();
				return presence;
			}

			@Override
			public void reload() throws RemoteException {
				transact(5, data(null)).recycle();
			}
		}

		public RosterStub(){
			this.attachInterface(this, DESCRIPTOR);
		}

		public static Roster asInterface(IBinder binder){
			if (binder == null){
				return null;
			}
			IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
			if (iinterface != null && (iinterface instanceof Roster)){
				return (Roster) iinterface;
			}
			return new RosterProxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static void writeParcelable(Parcel reply, android.os.Parcelable value){
			reply.writeNoException();
			if (value != null){
				reply.writeInt(1);
				value.writeToParcel(reply, 1);
			}
			else{
				reply.writeInt(0);
			}
		}

		public boolean onTransact(int code, Parcel datain, Parcel reply, int flags) throws RemoteException{
			if (code == INTERFACE_TRANSACTION){
				reply.writeString(DESCRIPTOR);
				return true;
			}
			if (code < 1 || code > 5){
				return super.onTransact(code, datain, reply, flags);
			}
			datain.enforceInterface(DESCRIPTOR);
			String jid = datain.readString();
			switch(code){
			case 1:
			{
				String name = datain.readString();
				writeParcelable(reply, addContact(jid, name, datain.createStringArray()));
				break;
			}
			case 2:
				writeParcelable(reply, getContact(jid));
				break;
			case 3:
			{
				List<Participant> contacts = getContactList();
				reply.writeNoException();
				reply.writeTypedList(contacts);
				break;
			}
			case 4:
				writeParcelable(reply, getPresence(jid));
				break;
			case 5:
				reload();
				reply.writeNoException();
				break;
			}
			return true;
		}
	}
}
