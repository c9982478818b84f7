/*
 * Stand-in for the support library's DisplayManagerCompat (android.support.v4.hardware.display), which
 * r7 lacks and whose newer releases are served only by Google's own repository. ACRA's crash report
 * reads the displays through it; onto the platform's DisplayManager.
 */
package android.support.v4.hardware.display;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

public class DisplayManagerCompat {

    private final DisplayManager manager;

    private DisplayManagerCompat(DisplayManager manager) {
        this.manager = manager;
    }

    public static DisplayManagerCompat getInstance(Context context) {
        // Needs API 17, unlike the library, which falls back.
        return new DisplayManagerCompat((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE));
    }

    public Display[] getDisplays() {
        return manager.getDisplays();
    }
}
