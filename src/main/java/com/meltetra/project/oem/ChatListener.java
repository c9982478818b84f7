package com.meltetra.project.oem;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callbacks of a chat: a message arrived, or the other side's chat state changed. The binder
 * stub that implements it is IMessageListener.MessageListenerStub.
 */
public abstract interface ChatListener extends IInterface{
	public abstract void processMessage(IChat chat, ChatMessage message) throws RemoteException;
	/**
	 * Only the chat is passed; no state value travels with the call.
	 */
	public abstract void stateChanged(IChat chat) throws RemoteException;
}
