/*
 * Runs one single chat or room chat session for a screen. bindSevice binds to BeemService, and
 * onServiceConnected then either opens a one-to-one chat with the contact or joins the room named
 * by the activity's "jid" extra, and finally hands the chat to the ChatListener through onXmppOK.
 * Received messages and every outgoing send are routed through one Handler, so listener callbacks
 * run on the thread that built the helper. For single chats, refrenceContact must run before
 * binding because initSingleChat reads contact, and setCharLisenter should run before binding so
 * onXmppOK reaches a listener. unbindService detaches the listeners and unbinds only when the bind
 * succeeded.
 */
package com.meltetra.project.oem.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralsaria.framework2.utils.AppCacheUtils;
import com.meltetra.project.oem.BeemService;
import com.meltetra.project.oem.ChatCreationListener;
import com.meltetra.project.oem.ChatManager;
import com.meltetra.project.oem.ChatMessage;
import com.meltetra.project.oem.IChat;
import com.meltetra.project.oem.IConnectionService;
import com.meltetra.project.oem.IMessageListener;
import com.meltetra.project.oem.Participant;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.Roster;
import com.meltetra.project.oem.activity.chat.RoomChatActivity;
import com.meltetra.project.oem.service.ChatManagerImpl;
import com.meltetra.project.oem.service.ChatSession;
import com.meltetra.project.oem.service.ConnectionImpl;
import com.meltetra.project.oem.service.RoomManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.VCardPhoto;

/**
 * 讨论室或聊天会话辅助类
 * 单个实例在一个会话或讨论室的生命周期内有维护
 *
 */
public class ChatHelper {

    private Context context;
    private IChat chat;
    public IConnectionService remoteService;
    private ChatManager chatManager;
    private Participant contact;
    private RoomManager multiUserChatManager;
    private Roster roster;
    private ChatListener chatListener;
    /**
     * Contact presence status read from the roster in initSingleChat; it stays 0 in room mode.
     */
    private int stat;
    /**
     * Set by joinRoom from the "jid" extra; every group-chat send addresses its message to it.
     */
    private String roomJid;
    private CHAT_TYPE chatType;

    /**
     * Only initSingleChat creates this listener, and both disconnect and removeLisenter unregister
     * it.
     */
    private ChatCreationListener chatCreationListener;
    private MessageListener messageListener;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the helper.
     */
    private Handler handler;
    /**
     * Holds the result of bindService; unbindService calls unbindService on the context only when
     * this is true.
     */
    private boolean bound = false;

    public enum CHAT_TYPE{
        /**
         * 单聊类型
         */
        SINGLE_CHAT,
        /**
         * 群聊类型
         */
        GROUP_CHAT
    }

    /**
     * Callbacks to the screen: onReceive is posted to the handler, onSended follows a send that
     * did not throw, onStateChanged runs directly on the calling thread, and onXmppOK fires once
     * service setup ends.
     */
    public interface ChatListener {
        void onReceive(ChatMessage chatMessage);

        void onSended(ChatMessage sendMassage);

        void onStateChanged(IChat chat);

        void onXmppOK(IChat chat);
    }

    /**
     * Receives the chat's incoming messages, filters out room notices and forwards the rest to
     * chatListener.
     */
    private class MessageListener extends IMessageListener.MessageListenerStub {
        public MessageListener() {
        }

        @Override
        public void processMessage(IChat chat, final ChatMessage message) {
            final String messageContent = message.getBody();
            // Drops messages whose body contains the topic-change phrase, so room subject notices
            // never show up as chat messages.
            if (messageContent != null && messageContent.contains("主题设置为")) {
                return;
            }
            // Room deletion notices are dropped as well, before any listener sees them.
            if (message.getNoticetype()!=null&&message.getNoticetype().equals("delroom")) {
                return;
            }
            if (chatListener != null) {
                // Posting moves onReceive onto the handler's thread instead of the thread that
                // delivered the message.
                handler.post(new Runnable() {
                    public void run() {
                        chatListener.onReceive(message);
                    }
                });
            }
        }

        @Override
        public void stateChanged(IChat chat) {
            // Unlike processMessage, this is not posted and runs on whichever thread makes the
            // call.
            if (chatListener != null) {
                chatListener.onStateChanged(chat);
            }
        }
    }

    /**
     * The no-argument Handler constructor takes the current thread's Looper, so the helper has to
     * be built on a thread that has one, such as the main thread.
     */
    public ChatHelper(Context context, CHAT_TYPE chatType) {
        this.context = context;
        this.messageListener = new MessageListener();
        this.handler = new Handler();
        this.chatType = chatType;
    }

    /**
     * Returns false both when the service is not bound yet and when the remote call throws, so
     * sendMassage treats either case as offline.
     */
    private boolean isConnected() {
        boolean connected = false;
        try {
            if (remoteService != null)
                connected = remoteService.isConnect();
        } catch (RemoteException e) {
            com.apkfuns.logutils.LogUtils.e(e);
        }
        return connected;
    }

    /**
     * 加入讨论室
     */
    private void joinRoom() {
        // The cast means context must be an Activity; without intent extras nothing is joined and
        // chat stays null.
        try {
            Bundle bundle = ((Activity) context).getIntent().getExtras();
            if (bundle != null) {
                roomJid = bundle.getString("jid");
                chatManager = remoteService.getChatManager();
                multiUserChatManager = (RoomManager) remoteService.GetMUC();
                if (multiUserChatManager != null) {
                    // The room listener and presence handling are set up before this user's
                    // presence is sent to the room under the configured user name.
                    multiUserChatManager.setMultiListener(new RoomChatActivity.MultiUserChatListener());
                    multiUserChatManager.receivePresence();
                    multiUserChatManager.sendPresence(roomJid, UserConfig.getUserName());
                }
                if (chatManager != null) {
                    // An existing chat is reused, so a second service connection does not open a
                    // second session.
                    if (chat == null) {
                        chat = ((ChatManagerImpl) chatManager)
                                .createChat(roomJid, messageListener);
                        chat.setOpen(true);
                    }
                    chatManager.addChatCreationListener(this.chatCreationListener);
                }
            }
        } catch (RemoteException e) {
            com.apkfuns.logutils.LogUtils.e(e);
        }
    }

    /**
     * Handles chats started by the other side: when a remotely created chat's full JID equals the
     * contact's, it closes the old chat, moves the message listener to the new one, opens it and
     * clears that chat's notification.
     */
    private class ChatCreatedListener extends ChatCreationListener.ChatCreationListenerStub {
        public ChatCreatedListener() {
        }

        @Override
        public void chatCreated(IChat chat, boolean createdLocally) {
            // Locally created chats are ignored because initSingleChat already holds the one it
            // made.
            if (!createdLocally) {
                try {
                    String contactJID = contact.getJIDWithRes();
                    if ((chat.getParticipant().getJIDWithRes()).equals(contactJID)) {
                        if (ChatHelper.this.chat != null) {
                            ChatHelper.this.chat.setOpen(false);
                            ChatHelper.this.chat
                                    .removeMessageListener(messageListener);
                        }
                        ChatHelper.this.chat = chat;
                        ChatHelper.this.chat.setOpen(true);
                        ChatHelper.this.chat.addMessageListener(messageListener);
                        ChatHelper.this.chatManager
                                .deleteChatNotification(ChatHelper.this.chat);
                    }
                } catch (RemoteException e) {
                    com.apkfuns.logutils.LogUtils.e("A remote exception occurs during the creation of a chat", e);
                }
            }
        }
    }

    /**
     * 初始化单聊会话信息
     */
    private void initSingleChat() {
        try {
            roster = remoteService.getRoster();
            chatManager = remoteService.getChatManager();
            if (chatManager != null) {
                if (chat == null) {
                    // contact must already be set through refrenceContact or updateContact,
                    // otherwise this call cannot get a participant.
                    chat = chatManager.createChat(contact, messageListener);
                    chat.setOpen(true);
                }
                this.chatCreationListener = new ChatCreatedListener();
                chatManager.addChatCreationListener(this.chatCreationListener);
                // Reads the contact's current presence status from the roster for getmStat.
                stat = roster.getPresence(contact.getJID()).getStatus();
                // Builds a GET vCard photo IQ for the contact and sends it straight over the
                // underlying Smack connection; nothing here waits for the reply.
                VCardPhoto vCardPhoto = new VCardPhoto();
                vCardPhoto.setTo(contact.getJID());
                vCardPhoto.setType(IQ.Type.GET);
                ConnectionImpl conn = (ConnectionImpl) remoteService
                        .createConnection();
                org.jivesoftware.smack.Connection connection = conn.getAdaptee();
                connection.sendPacket(vCardPhoto);
            }
        } catch (RemoteException e) {
            com.apkfuns.logutils.LogUtils.e(e);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                remoteService = IConnectionService.ConnectionServiceStub.asInterface(service);
                while (remoteService == null) {
                    try {
                        Thread.sleep(150);
                    } catch (Exception e) {
                    }
                }
                // The chat type given to the constructor alone decides which setup runs.
                if (chatType == CHAT_TYPE.SINGLE_CHAT)
                    initSingleChat();
                else if (chatType == CHAT_TYPE.GROUP_CHAT)
                    joinRoom();

                // Hands over the chat set up above, which may still be null if the chat manager or
                // the room extras were missing.
                chatListener.onXmppOK(chat);

            } catch (Exception e) {
                com.apkfuns.logutils.LogUtils.e(e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the creation listener is removed here; chat and the other fields keep their
            // values.
            try {
                if (chatManager != null)
                    chatManager.removeChatCreationListener(chatCreationListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 启动绑定服务
     */
    public void bindSevice() {
        // BIND_AUTO_CREATE starts the service if it is not running; the returned flag is kept so
        // unbindService skips a bind that failed.
        Intent outIntent = new Intent(BeemService.SERVICE_ACTION);
        outIntent.setClass(context, BeemService.class);
        this.bound = context.bindService(outIntent, serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    public IChat getChat() {
        return chat;
    }

    public Participant getContact() {
        return contact;
    }

    public ChatManager getmChatManager() {
        return chatManager;
    }

    public RoomManager getmMultiUserChatManager() {
        return multiUserChatManager;
    }

    public Roster getmRoster() {
        return roster;
    }

    public int getmStat() {
        return stat;
    }

    /**
     * 单聊时设置聊天对象
     *
     * @param uri
     */
    public void refrenceContact(Uri uri) {
        // A null uri leaves the current contact unchanged.
        if (null != uri)
            contact = new Participant(uri);
    }

    /**
     * 单聊清除回话信息
     */
    public void removeLisenter() {
        // Cancels the chat's pending request, closes it and detaches the message listener, then
        // unregisters the creation listener; any exception, including a failed cast to
        // ChatSession, is swallowed.
        try {
            if (chat != null) {
                ((ChatSession) chat).cancelRequest();
                chat.setOpen(false);
                chat.removeMessageListener(messageListener);
            }
            if (chatManager != null) {
                chatManager
                        .removeChatCreationListener(this.chatCreationListener);
            }
        } catch (Exception e) {
            // Ok
        }
    }

    /**
     * 单聊时更新聊天对象
     *
     * @throws RemoteException
     */
    public void updateContact(Participant participant) throws RemoteException {
        // Prefers the roster's entry for the JID and falls back to the given participant, then
        // copies its selected resource unless it is empty; for example a resource "phone" ends up
        // on the roster contact. roster must already be loaded by initSingleChat.
        contact = roster.getContact(participant.getJID());
        String res = participant.getSelectedRes();

        if (contact == null)
            contact = participant;
        if (!"".equals(res))
            contact.setSelectedRes(res);
    }

    /**
     * Builds a file message on a background thread and posts the actual send to the handler; group
     * files use type 300, an ftp offline type and a server directory from UuidUtils, while single
     * chats use type 200 and http.
     */
    public void sendFile(final String filePath) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (remoteService == null || chatManager == null) {
                    return null;
                }
                ChatMessage sendMassage = null;

                org.jivesoftware.smack.util.FileNode fileNode= new org.jivesoftware.smack.util.FileNode();
                fileNode.setLocalfullpath(filePath);
                fileNode.setFileName(new File(filePath).getName());

                if(chatType == CHAT_TYPE.GROUP_CHAT){
                    sendMassage = new ChatMessage(roomJid, 300);
                    fileNode.setServerDir(UuidUtils.getUUID());
                    fileNode.setOfflinefileType(ProtocolType.ftp.toString());
                }else if(chatType == CHAT_TYPE.SINGLE_CHAT){
                    sendMassage = new ChatMessage(
                            contact.getJIDWithRes(), 200);
                    fileNode.setOfflinefileType("http");
                }
                
                File file = new File(filePath);
                FileInputStream fin = null;
                try{
                    fin = new FileInputStream(file);
                    // The size comes from available() on a fresh stream of the local file; if the
                    // file is missing, the size stays unset and the message is still sent.
                    int size = fin.available();
                    fileNode.setFileSize(size) ;
                    fin.close();

                }catch(FileNotFoundException e){
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sendMassage.SetFileNode(fileNode) ;
                sendMassage.setChatlistener(chatListener);
                sendMassage.setSenderJID(UserConfig.getJid());
                // Nothing is sent without a chat listener, because sendMassage calls onSended on
                // it.
                if (chatListener != null) {
                    final ChatMessage msg = sendMassage ;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendMassage(msg);
                        }
                    });
                }
                return null;
            }
        }.execute();
    }

    /**
     * 发送图片
     * @param imagePath 要发送图片的路径
     * @param type 不为0不发送定位信息
     * @param longitude 要发送的经度信息
     * @param latitude 要发送的纬度信息
     */
    public void sendImage(final String imagePath, final int type, final String longitude, final String latitude) {
        // Same pattern as sendFile: the message is built off the main thread and the send is
        // posted back to the handler.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (remoteService == null || chatManager == null) {
                    return null;
                }
                ChatMessage message = null;
                if(chatType == CHAT_TYPE.GROUP_CHAT){
                    message = new ChatMessage(roomJid, 300);
                }else if(chatType == CHAT_TYPE.SINGLE_CHAT){
                    message = new ChatMessage(
                            contact.getJIDWithRes(), 200);
                }
                message.setFrom(UserConfig.getUserName());
                message.setSenderJID(UserConfig.getJid());
                if (!TextUtils.isEmpty(imagePath)) {
                    message.setBody(imagePath);
                    // Coordinates are attached only when type is 0; type 1, for example, sends the
                    // image path alone.
                    if (type == 0) {
                        message.setMapLatitude(latitude);
                        message.setMaplongitude(longitude);
                    }
                }
                if (chatListener != null) {
                    final ChatMessage msg = message ;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendMassage(msg);
                        }
                    });
                }
                return null;
            }
        }.execute();
    }

    /**
     * 发送消息
     *
     * @param sendMassage 发送消息
     * @return boolean
     */
    public boolean sendMassage(ChatMessage sendMassage) {
        // When offline it shows a toast and finishes the hosting activity; otherwise it sends
        // through chat and returns true only if the remote send did not throw.
        if (!isConnected()) {
            Toast.makeText(context, R.string.offline_chat, Toast.LENGTH_SHORT)
                    .show();
            if (context instanceof Activity)
                ((Activity) context).finish();
            return false;
        } else {

            try {
                // chat must already be set by service setup at this point.
                chat.sendMessage(sendMassage);
                chatListener.onSended(sendMassage);
                return true;
            } catch (RemoteException e) {
                com.apkfuns.logutils.LogUtils.e(e);
            }
        }
        return false;
    }

    /**
     * Builds a video message the same way as the other send helpers, but sets the path as both
     * body and android video and sets the sender name rather than the sender JID.
     */
    private class VideoSendTask extends AsyncTask<Void,Void,Void>{
        private String videoPath;
        public VideoSendTask(String videoPath) {
            this.videoPath = videoPath;
        }
        @Override
        protected Void doInBackground(Void... params) {
            if (remoteService == null || chatManager == null) {
                return null;
            }
            ChatMessage message = null;
            if(chatType == CHAT_TYPE.GROUP_CHAT){
                message = new ChatMessage(roomJid, 300);
            }else if(chatType == CHAT_TYPE.SINGLE_CHAT){
                message = new ChatMessage(
                        contact.getJIDWithRes(), 200);
            }
            message.setFrom(UserConfig.getUserName());
            if (!TextUtils.isEmpty(videoPath)) {
                message.setBody(videoPath);
                message.setAndroidvideo(videoPath);
            }

            message.setSendType(MessageType.video.getType());
            if (chatListener != null) {
                final ChatMessage msg = message ;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendMassage(msg);
                    }
                });
            }
            return null;

        }
    }

    /**
     * 发送视频
     *
     * @param videoPath
     */
    public void sendVideo(final String videoPath) {
        // Asks for confirmation first; only the positive button starts VideoSendTask, and the
        // negative one just dismisses the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder (context);
        dialog.setTitle("提示");
        dialog.setMessage("你确定发送录像吗");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener (){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new VideoSendTask(videoPath).execute();
            }
        });
        dialog.setNegativeButton("取消", null);
        dialog.show();
    }

    /**
     * 发送语音
     *
     * @param path
     */
    public void sendVoice(final String path) {

        // Builds a voice message with its duration on a background thread, then posts the send to
        // the handler.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (remoteService == null || chatManager == null) {
                    return null;
                }
                ChatMessage message = null;
                if(chatType == CHAT_TYPE.GROUP_CHAT){
                    message = new ChatMessage(roomJid, 300);
                }else if(chatType == CHAT_TYPE.SINGLE_CHAT){
                    message = new ChatMessage(
                            contact.getJIDWithRes(), 200);
                }
                message.setSenderJID(UserConfig.getJid());
                if (!TextUtils.isEmpty(path)) {
                    message.setBody(path);
                    message.setAndroidvoice(path);
                    // path is read as a file name inside the audio cache folder to measure the
                    // duration, while the body keeps path as given.
                    File voiceFile = new File(AppCacheUtils.getPathByFolderType(
                            AppCacheUtils.FolderType.audios), path);
                    int duration = AudioUtils.getAudioDuration(voiceFile.getPath());
                    message.setDuration(duration);
                }
                message.setSendType(MessageType.voice.getType());
                if (chatListener != null) {
                    final ChatMessage msg = message ;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendMassage(msg);
                        }
                    });
                }
                return null;
            }
        }.execute();
    }

    /**
     * Should be called before bindSevice so that onXmppOK and every later callback reach this
     * listener.
     */
    public void setCharLisenter(ChatListener chatListener) {
        this.chatListener = chatListener;
    }

    public void setmMultiUserChatManager(
            RoomManager multiUserChatManager) {
        this.multiUserChatManager = multiUserChatManager;
    }

    /**
     * 解除绑定
     */
    public void unbindService() {
        // Listeners are detached first, then the service is unbound only if bindSevice succeeded.
        removeLisenter();
        if (bound) {
            context.unbindService(serviceConnection);
        }
    }
}
