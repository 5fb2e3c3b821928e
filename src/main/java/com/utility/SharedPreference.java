/*
 * Plain key-value access to the app's default SharedPreferences, the same file that
 * PreferenceHelper uses.
 */
package com.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreference {

    /**
     * Looked up on each call; this is the package's default preference file, so values are shared
     * with every other user of that file.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        // apply updates memory at once and writes to disk later, so a following get sees the new
        // value.
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * The int result is boxed, so the Integer is never null.
     */
    public static Integer getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
