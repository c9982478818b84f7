/*
 * Defines a Binder interface through which one process can ask another for a UserProfile. The
 * nested stub is the service side: its onTransact checks the interface token, runs getVCard for
 * transaction code 1 and writes the result. The nested proxy is the client side: it writes the
 * token, sends code 1 and reads back the reply. asInterface picks between the two. Both sides must
 * agree on the descriptor string, the code and the reply layout: exception header, presence int,
 * then the profile.
 */
package com.meltetra.project.oem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IVCard extends IInterface{
	public abstract UserProfile getVCard() throws RemoteException;   
	
	public static abstract class IVCardStub extends Binder implements IVCard{			

		private static class IVCardProxy implements IVCard{
				
			private IBinder remote;

			IVCardProxy(IBinder remote){
				this.remote =  remote;
			}			
			
			@Override
			public IBinder asBinder() {
				return remote;
			}
			
			public String getInterfaceDescriptor() {
				return "com.meltetra.project.oem.IVCard";
			}
						
			@Override
			public UserProfile getVCard() throws RemoteException {
				Parcel parcelData = Parcel.obtain();
				Parcel parcelReply = Parcel.obtain();				
								
				try{
					int transactionCode = 1;
					parcelData.writeInterfaceToken("com.meltetra.project.oem.IVCard");
																					
					remote.transact(transactionCode,parcelData, parcelReply,0);					
					// Rethrows an exception that the service wrote in place of a result, so it
					// must come before any data is read.
					parcelReply.readException();
					
					// Reply layout is an int flag followed by the parcelled profile only when the
					// flag is non-zero, so a null profile is sent as a lone 0.
					if (parcelReply.readInt() != 0){
						return  UserProfile.CREATOR.createFromParcel(parcelReply);
					}
					
					return null;
				}
				finally{
					// Runs even when transact throws, so both pooled parcels are always handed
					// back.
					parcelReply.recycle();
					parcelData.recycle();
				}
			}					
		}
		
		public IVCardStub(){
			this.attachInterface(this, "com.meltetra.project.oem.IVCard");
		}
		
		public static IVCard asInterface(IBinder binder){
			
			if (binder == null){
				return null;
			}
			
			// A non-null result means the binder lives in this process and was registered by
			// attachInterface, so calls skip marshalling entirely.
			IInterface iinterface = binder.queryLocalInterface("com.meltetra.project.oem.IVCard");
			if (iinterface != null && (iinterface instanceof IVCard)){
				return  (IVCard) iinterface;
			}
			return new IVCardProxy(binder); 
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		public boolean onTransact(int code, Parcel datain, Parcel reply, int flags) throws RemoteException{
			
			switch(code){
			
			case INTERFACE_TRANSACTION:
			{
				reply.writeString("com.meltetra.project.oem.IVCard");
				return true;
			}
			
			case 1:
			{
				// Throws if the token written by the proxy does not match this descriptor.
				datain.enforceInterface("com.meltetra.project.oem.IVCard");
				
				UserProfile profile = getVCard();
					
				reply.writeNoException();
				if (profile != null){
					reply.writeInt(1);
					// Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the profile as a
					// return value.
					profile.writeToParcel(reply, 1);
				}
				else{
					reply.writeInt(0);
				}
				
				return true;
			}
			}
			
			// Codes other than the ones handled here fall through to Binder's default handling.
			return super.onTransact(code, datain, reply, flags);
		}
	}
}
