/*
 * Stand-in for the support library's ContextCompat (android.support.v4.content), which r7 lacks and whose
 * newer releases are served only by Google's own repository. ACRA's crash report finds its log file
 * through it; onto the platform's.
 */
package android.support.v4.content;

import android.content.Context;

import java.io.File;

public class ContextCompat {

    public static File getNoBackupFilesDir(Context context) {
        // Needs API 21; the library's falls back.
        return context.getNoBackupFilesDir();
    }
}
