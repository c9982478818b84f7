package com.ralsaria.framework2.utils;

import android.content.SharedPreferences;

/**
 * Typed access to the application's shared preferences.
 */
public class PrefsHelper {

    private final SharedPreferences prefs;

    PrefsHelper(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * @return the stored value, or null if the key has none
     */
    public Object getPref(String key) {
        // Read through getAll, so the value comes back boxed in the type it was stored with.
        return prefs.getAll().get(key);
    }

    /**
     * @return the stored value, or defValue if the key has none
     */
    @SuppressWarnings("unchecked")
    public <T> T getPref(String key, T defValue) {
        Object value = getPref(key);
        // The cast is unchecked: a stored value of another type fails only where the caller uses
        // it as T.
        return value == null ? defValue : (T) value;
    }

    /**
     * Stores the value under its own type; a null value removes the key.
     */
    public void savePref(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type, such as Double, is stored as its toString and read back as a String.
            editor.putString(key, value.toString());
        }
        // commit writes to storage before returning.
        editor.commit();
    }
}
