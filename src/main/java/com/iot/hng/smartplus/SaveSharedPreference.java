/*
 * Thin wrappers over the default shared preferences, keeping three strings under the keys
 * "username", "password" and "json". Each getter returns an empty string when its key is absent.
 */
package com.iot.hng.smartplus;

import android.content.Context;
import android.preference.PreferenceManager;

/** The saved user, password and last list of things, in the app's shared preferences. */
public class SaveSharedPreference {

    private static void set(Context ctx, String key, String value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following get already sees the value.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value).apply();
    }

    private static String get(Context ctx, String key) {
        // Absent keys come back as "", never null, so callers test for emptiness; e.g. getUserName
        // gives "" before the first login.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, "");
    }

    public static void setUserName(Context ctx, String userName) {
        set(ctx, "username", userName);
    }

    public static String getUserName(Context ctx) {
        return get(ctx, "username");
    }

    public static void setPassword(Context ctx, String password) {
        set(ctx, "password", password);
    }

    public static String getPassword(Context ctx) {
        return get(ctx, "password");
    }

    /**
     * Holds the list of things as one JSON string, read back whole.
     */
    public static void setPrefJson(Context ctx, String json) {
        set(ctx, "json", json);
    }

    public static String getPrefJson(Context ctx) {
        return get(ctx, "json");
    }
}
