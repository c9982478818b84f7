/*
 * Checks for and starts installed apps through their launcher intent.
 */
package com.ralsaria.framework2.utils;

import android.content.Context;
import android.content.Intent;

public class PackageUtils {

    public static boolean isPackageExists(Context context, String packageName) {
        // A package with no launcher activity counts as absent here.
        return context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    public static void launch(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // Nothing happens when the package has no launch intent.
        if (intent != null) {
            context.startActivity(intent);
        }
    }
}
