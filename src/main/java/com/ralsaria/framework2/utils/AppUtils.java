package com.ralsaria.framework2.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

    /**
     * @return the installed version name, or "" if the package can't be read
     */
    public static String getVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A non-empty server version compares above this empty name, so an update is offered.
            return "";
        }
    }
}
