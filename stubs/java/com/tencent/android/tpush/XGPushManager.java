/*
 * Stand-in for Tencent XG push (com.tencent.android.tpush), a push service out of reach here: registering
 * always succeeds at once: the app's receiver gets onRegisterResult with SUCCESS and a token made from the
 * app's package and the account. Nothing is sent anywhere, and no message arrives by itself (a message can be
 * handed in as a broadcast, see XGPushBaseReceiver).
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class XGPushManager {
    private XGPushManager() {
    }

    public static void registerPush(Context context, String account) {
        String token = UUID.nameUUIDFromBytes((context.getPackageName() + "/" + account).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        context.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_FEEDBACK).setPackage(context.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_TYPE, XGPushBaseReceiver.TYPE_REGISTER)
                .putExtra(XGPushBaseReceiver.EXTRA_CODE, XGPushBaseReceiver.SUCCESS)
                .putExtra(XGPushBaseReceiver.EXTRA_TOKEN, token)
                .putExtra(XGPushBaseReceiver.EXTRA_ACCOUNT, account));
    }
}
