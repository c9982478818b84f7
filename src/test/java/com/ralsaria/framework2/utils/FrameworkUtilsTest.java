/*
 * Runs the framework's helpers on a Robolectric application: the PrefsHelper that AppInitializer
 * builds, the cache folders that AppCacheUtils makes under a name kept in a static field, and the
 * MD5 and SHA-1 helpers. Each test first builds a new AppInitializer on the application, and the
 * static folder name is reset after each test.
 */
package com.ralsaria.framework2.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The preferences, cache folders and hashes that the application's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FrameworkUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        // As BaseApplication.onCreate does; the cache folder name is set only afterwards.
        new AppInitializer(app);
    }

    @After
    public void reset() {
        // cacheDirName is static, so without this reset a name set by one test would stay for the
        // next.
        AppCacheUtils.cacheDirName = null;
    }

    @Test
    public void prefsKeepTypesGiveDefaultsAndNullRemovesTheKey() {
        PrefsHelper prefs = AppInitializer.getPrefsHelper();
        // Before anything is saved, the two-argument getPref gives back the default, of the same
        // type as the default.
        assertEquals(Boolean.FALSE, prefs.getPref("login_status", false));
        assertEquals(Long.valueOf(0L), prefs.getPref("delta_t", 0L));

        prefs.savePref("login_status", true);
        prefs.savePref("delta_t", 42L);
        prefs.savePref("host", "127.0.0.1");
        prefs.savePref("token", "abc");
        assertEquals(Boolean.TRUE, prefs.getPref("login_status", false));
        assertEquals(Long.valueOf(42L), prefs.getPref("delta_t", 0L));
        assertEquals("127.0.0.1", (String) prefs.getPref("host"));

        // Saving null removes the key: the one-argument getPref then gives null, and the
        // two-argument one falls back to its default.
        prefs.savePref("token", null);
        assertNull(prefs.getPref("token"));
        assertEquals("0", prefs.getPref("token", "0"));
    }

    @Test
    public void cacheFoldersAreMadeUnderTheNameSetAfterStart() {
        AppCacheUtils.cacheDirName = "oem";
        File temps = new File(AppCacheUtils.getPathByFolderType(AppCacheUtils.FolderType.temps));
        assertTrue(temps.isDirectory());
        assertEquals("oem", temps.getParentFile().getName());
        assertTrue(temps.getPath().startsWith(app.getExternalCacheDir().getPath()));

        // The name is read on each call, so changing it moves the next folder without a restart.
        AppCacheUtils.cacheDirName = "other";
        assertTrue(AppCacheUtils.getPathByFolderType(AppCacheUtils.FolderType.downloads)
                .endsWith("other" + File.separator + "downloads"));
    }

    @Test
    public void hashesAreLowercaseHexOfKnownDigests() throws IOException {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtils.getInstance().hash("abc"));

        // The hash depends only on the bytes, here the three bytes of abc, not on the file's name
        // or extension; the expected value is the well-known SHA-1 of abc.
        File file = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("abc".getBytes("UTF-8"));
        }
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", FileUtils.getFileSHA1(file));
    }
}
