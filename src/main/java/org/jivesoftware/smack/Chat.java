package org.jivesoftware.smack;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.packet.Message;

/**
 * A conversation with one participant (a user, or a room for a group chat) on one thread. A message
 * sent through it goes to the participant on the chat's thread; it is a chat message unless it is a
 * group message, which stays one.
 */
public class Chat {

	private final ChatManager chatManager;
	private final String participant;
	private final String threadID;
	/**
	 * Copy-on-write lets listeners be added while deliver iterates; a listener added twice is kept
	 * once.
	 */
	private final Set<MessageListener> listeners = new CopyOnWriteArraySet<MessageListener>();

	Chat(ChatManager chatManager, String participant, String threadID) {
		this.chatManager = chatManager;
		this.participant = participant;
		this.threadID = threadID;
	}

	public String getThreadID() {
		return threadID;
	}

	public String getParticipant() {
		return participant;
	}

	public void sendMessage(Message message) throws XMPPException {
		// To, type and thread are set on the caller's own message, replacing what it had.
		message.setTo(participant);
		if (message.getType() != Message.Type.groupchat) {
			message.setType(Message.Type.chat);
		}
		message.setThread(threadID);
		chatManager.sendMessage(this, message);
	}

	public void addMessageListener(MessageListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public Collection<MessageListener> getListeners() {
		return Collections.unmodifiableCollection(listeners);
	}

	/** Hands a message received on this chat to its listeners. */
	void deliver(Message message) {
		// The message is given this chat's thread before the listeners see it.
		message.setThread(threadID);
		for (MessageListener listener : listeners) {
			listener.processMessage(this, message);
		}
	}

	/**
	 * Equal when both thread and participant match; hashCode uses the same two fields.
	 */
	public boolean equals(Object obj) {
		return obj instanceof Chat && threadID.equals(((Chat) obj).threadID)
				&& participant.equals(((Chat) obj).participant);
	}

	public int hashCode() {
		return 31 * threadID.hashCode() + participant.hashCode();
	}
}
