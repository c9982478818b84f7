/*
 * Stand-in for Tencent XG push (com.tencent.android.tpush), a push service out of reach here: the receiver
 * the app extends, registered in the manifest for the two actions below. A FEEDBACK broadcast of type
 * "register" (sent by XGPushManager.registerPush) calls onRegisterResult; a PUSH_MESSAGE broadcast with the
 * extras "title", "content" and "custom_content" calls onTextMessage, which is how a person or a test can
 * hand in a pass-through message. Notifications are not shown here, so their callbacks never come.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    public static final int SUCCESS = 0;
    static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
    static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    static final String EXTRA_TYPE = "type", EXTRA_CODE = "code", EXTRA_TOKEN = "token", EXTRA_ACCOUNT = "account";
    static final String TYPE_REGISTER = "register";

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (ACTION_FEEDBACK.equals(intent.getAction()) && TYPE_REGISTER.equals(intent.getStringExtra(EXTRA_TYPE))) {
            onRegisterResult(context, intent.getIntExtra(EXTRA_CODE, SUCCESS),
                    new XGPushRegisterResult(intent.getStringExtra(EXTRA_TOKEN), intent.getStringExtra(EXTRA_ACCOUNT)));
        } else if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            onTextMessage(context, new XGPushTextMessage(intent.getStringExtra("title"), intent.getStringExtra("content"),
                    intent.getStringExtra("custom_content")));
        }
    }

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult message);

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onUnregisterResult(Context context, int errorCode);
}
