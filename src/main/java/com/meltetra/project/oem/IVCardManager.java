/*
 * Defines a Binder interface for a service that stores and hands out IVCard objects keyed by an
 * address string. Code 1 carries GetVCard: the proxy sends the token and the string, and the stub
 * replies with the card's binder or null. Code 2 carries SetVCard: the proxy sends the card's
 * binder, and the stub turns it back into an IVCard before calling the implementation. Cards cross
 * process boundaries as binder references rather than copies. As a result, calling getVCard on a
 * card obtained this way is itself a further IPC to the process that owns it. Proxy and stub must
 * agree on both codes and the descriptor.
 */
package com.meltetra.project.oem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IVCardManager extends IInterface{
	public abstract void   SetVCard(IVCard card) throws RemoteException;        // 设置自己的VCard
	public abstract IVCard GetVCard(String addr) throws RemoteException;        // 获取指定IMID的VCard     
	
	public static abstract class IVCardManagerStub extends Binder implements IVCardManager{			
		
		private static class IVCardManagerProxy implements IVCardManager{
				
			private IBinder remote;

			IVCardManagerProxy(IBinder remote){
				this.remote =  remote;
			}			
			
			@Override
			public IBinder asBinder() {
				return remote;
			}
			
			public String getInterfaceDescriptor() {
				return "com.meltetra.project.oem.IVCardManager";
			}
						
			@Override
			public void SetVCard(IVCard card) throws RemoteException {
				Parcel parcelData = Parcel.obtain();
				Parcel parcelReply = Parcel.obtain();				
								
				try{
					int transactionCode = 2;
					parcelData.writeInterfaceToken("com.meltetra.project.oem.IVCardManager");
					// A null card is sent as a null binder. IVCardStub.asInterface turns that back
					// into null on the service side, so the implementation may receive null.
					parcelData.writeStrongBinder((null != card) ? card.asBinder() : null);
					
					remote.transact(transactionCode,parcelData, parcelReply,0);					
					// Nothing is read after the exception header because code 2 replies with no
					// payload.
					parcelReply.readException();
				}
				finally{
					parcelReply.recycle();
					parcelData.recycle();
				}											
			}
			
			@Override
			public IVCard GetVCard(String addr) throws RemoteException {
				Parcel parcelData = Parcel.obtain();
				Parcel parcelReply = Parcel.obtain();				
								
				try{
					int transactionCode = 1;
					parcelData.writeInterfaceToken("com.meltetra.project.oem.IVCardManager");
					parcelData.writeString(addr);
																					
					remote.transact(transactionCode,parcelData, parcelReply,0);					
					parcelReply.readException();
					
					// Yields null when the service wrote a null binder. Otherwise it yields the
					// local card object if it lives in this process, or a new proxy if it does
					// not.
					return IVCard.IVCardStub.asInterface(parcelReply.readStrongBinder());
				}
				finally{
					parcelReply.recycle();
					parcelData.recycle();
				}
			}
		}
		
		public IVCardManagerStub(){
			this.attachInterface(this, "com.meltetra.project.oem.IVCardManager");
		}
		
		public static IVCardManager asInterface(IBinder binder){
			
			if (binder == null){
				return null;
			}
			
			IInterface iinterface = binder.queryLocalInterface("com.meltetra.project.oem.IVCardManager");
			if (iinterface != null && (iinterface instanceof IVCardManager)){
				return  (IVCardManager) iinterface;
			}
			return new IVCardManagerProxy(binder); 
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		public boolean onTransact(int code, Parcel datain, Parcel reply, int flags) throws RemoteException{
			
			switch(code){
			
			case INTERFACE_TRANSACTION:
			{
				reply.writeString("com.meltetra.project.oem.IVCardManager");
				return true;
			}
			
			case 1:
			{
				datain.enforceInterface("com.meltetra.project.oem.IVCardManager");
				// Reads in the same order the proxy wrote: the token first, then the address
				// string.
				IVCard card =  this.GetVCard(datain.readString());
				reply.writeNoException();
				// The card itself is not serialized, only its binder, so the caller receives a
				// live reference.
				reply.writeStrongBinder((null != card) ? card.asBinder() : null);
				return true;
			}
			
			case 2:
			{				
				datain.enforceInterface("com.meltetra.project.oem.IVCardManager");
				// If the caller's card lives in this same process, the original object comes back,
				// so no proxy is created.
				this.SetVCard(IVCard.IVCardStub.asInterface(datain.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			}
			
			// Unrecognised codes are passed on to Binder's default handling.
			return super.onTransact(code, datain, reply, flags);
		}
	}
}
