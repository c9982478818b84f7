package com.meltetra.project.oem.service;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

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
     * Not synchronized: adds and removes run on binder threads while delivery runs on the packet
     * thread, so concurrent changes can fail an iteration in progress.
     */
    private final List<ExtMessageListener> extMessageListeners = new ArrayList<ExtMessageListener>();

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
                boolean isExtmsg = false;
                if (packet instanceof Extmsg) {
                    Extmsg message = (Extmsg) packet;
                    isExtmsg = true;
                }
                return isExtmsg;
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
                boolean isExtmsg = false;
                if (packet instanceof Extmsg) {
                    Extmsg message = (Extmsg) packet;
                    isExtmsg = true;
                }
                return isExtmsg;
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
                    // A RemoteException from any listener is caught here, which also stops
                    // delivery to the listeners after it in the list.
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
            listener.processExtMessage(extMessage);
        }
    }

    @Override
    public void removeExtMessageListener(ExtMessageListener listener) {
        // Removes only the first matching entry; removing a listener that was never added does
        // nothing.
        extMessageListeners.remove(listener);
    }
}
