/*
 * Stand-in for LogUtils (com.apkfuns.logutils), a logging library that no registry reachable here serves.
 * Only the members the project calls: each writes to android.util.Log under the tag "LogUtils",
 * unless the switch a_2.a is off.
 */
package com.apkfuns.logutils;

import android.util.Log;

public final class LogUtils {
    private static final String TAG = "LogUtils";

    private LogUtils() {
    }

    public static void d(Object msg) {
        if (a_2.a) Log.d(TAG, String.valueOf(msg));
    }

    public static void i(Object msg) {
        if (a_2.a) Log.i(TAG, String.valueOf(msg));
    }

    public static void e(Object msg) {
        if (!a_2.a) return;
        if (msg instanceof Throwable) Log.e(TAG, String.valueOf(msg), (Throwable) msg);
        else Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String msg, Object... args) {
        if (!a_2.a) return;
        Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        StringBuilder sb = new StringBuilder(msg);
        for (Object arg : args) if (arg != t) sb.append(' ').append(arg);
        Log.e(TAG, sb.toString(), t);
    }
}
