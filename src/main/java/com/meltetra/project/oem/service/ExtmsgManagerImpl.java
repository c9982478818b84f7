package com.meltetra.project.oem.service;

import android.os.DeadObjectException;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Extmsg;
import org.jivesoftware.smack.packet.Packet;
import com.meltetra.project.oem.ExtMessage;
import com.meltetra.project.oem.ExtMessageListener;
import com.meltetra.project.oem.ExtmsgManager;

/**
 * Keeps the registered extension-message listeners and fans each incoming Extmsg packet out to all
 * of them, in the order they were added.
 */
public class ExtmsgManagerImpl extends ExtmsgManager.ExtmsgManagerStub {

    private org.jivesoftware.smack.Connection connection;

    /**
     * Copy-on-write: adds and removes run on binder threads while delivery runs on the packet
     * thread, and an iteration in progress goes on over the list as it was when it began.
     */
    private final List<ExtMessageListener> extMessageListeners = new CopyOnWriteArrayList<ExtMessageListener>();

    /**
     * This constructor registers the listener but never stores the connection, so the connection
     * field stays null when this path is used.
     */
    public ExtmsgManagerImpl(XMPPConnection connection) {
        // The filter accepts only Extmsg packets, so ExtPacketListener sees nothing else; its own
        // instanceof check repeats the same test.
        PacketFilter filter = new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                return packet instanceof Extmsg;
            }
        };
        connection.addPacketListener(new ExtPacketListener(), filter);
    }

    /**
     * Stores the connection before registering, because the listener is added through the field.
     */
    public ExtmsgManagerImpl(org.jivesoftware.smack.Connection connection) {
        this.connection = connection;

        PacketFilter filter = new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                return packet instanceof Extmsg;
            }
        };
        this.connection.addPacketListener(new ExtPacketListener(), filter);
    }

    class ExtPacketListener implements PacketListener {

        @Override
        public void processPacket(Packet packet) {
            // 处理通知消息
            if (packet instanceof Extmsg) {
                Extmsg extmsg = (Extmsg) packet;
                ExtMessage extMessage = new ExtMessage(extmsg);
                try {
                    // deliverExtMessage catches each listener's RemoteException itself, so one
                    // failing listener does not stop delivery to the listeners after it.
                    deliverExtMessage(extMessage);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public void addExtMessageListener(ExtMessageListener listener) {

        // Null listeners are dropped, so delivery never has to check for them. Adding the same
        // listener twice means it is called twice per message.
        if (listener != null) {
            extMessageListeners.add(listener);
        }
    }

    @Override
    public void deliverExtMessage(ExtMessage extMessage)
            throws RemoteException {
        for (ExtMessageListener listener : extMessageListeners) {
            try {
                listener.processExtMessage(extMessage);
            } catch (DeadObjectException e) {
                // The listener's process is gone: it is dropped, and the others still get the
                // message.
                extMessageListeners.remove(listener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void removeExtMessageListener(ExtMessageListener listener) {
        // Removes only the first matching entry; removing a listener that was never added does
        // nothing.
        extMessageListeners.remove(listener);
    }
}
