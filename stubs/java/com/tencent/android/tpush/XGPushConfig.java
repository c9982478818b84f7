/*
 * Stand-in for Tencent XG push (com.tencent.android.tpush), a push service out of reach here: its settings;
 * the debug switch does nothing.
 */
package com.tencent.android.tpush;

import android.content.Context;

public final class XGPushConfig {
    private XGPushConfig() {
    }

    public static void enableDebug(Context context, boolean enable) {
    }
}
