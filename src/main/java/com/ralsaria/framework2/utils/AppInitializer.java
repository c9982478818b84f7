package com.ralsaria.framework2.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Created by the application at start; keeps the application context and the preferences helper
 * for the static callers.
 */
public class AppInitializer {

    /**
     * These stay null until the constructor has run, and the getters return null before that.
     */
    private static Context     context;
    private static PrefsHelper prefsHelper;

    public AppInitializer(Context ctx) {
        // Keeps the application context rather than the caller's, so no activity is held by this
        // static field.
        context = ctx.getApplicationContext();
        prefsHelper = new PrefsHelper(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public static Context getContext() {
        return context;
    }

    public static PrefsHelper getPrefsHelper() {
        return prefsHelper;
    }
}
