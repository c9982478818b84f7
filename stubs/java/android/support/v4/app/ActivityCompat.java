/*
 * Stand-in for the support library's ActivityCompat (android.support.v4.app). r7, the release served
 * here, lacks requestPermissions, and the newer ones are served only by Google's own repository; this
 * class takes the place of r7's and holds the members the project calls, onto the platform's.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Needs API 23, unlike the library's.
        activity.requestPermissions(permissions, requestCode);
    }
}
