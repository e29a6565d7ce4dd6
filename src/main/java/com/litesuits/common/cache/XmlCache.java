/*
 * Wraps one private preferences file behind a process-wide singleton. Writes go through apply, so
 * they return at once and reach disk in the background, while reads see the new value right away.
 * String sets are copied both in and out, so callers never hold the set the preferences keep.
 */
package com.litesuits.common.cache;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Key-value store of the app, kept in one SharedPreferences file. The application calls init
 * before anything uses getInstance.
 */
public class XmlCache {

    private static final String FILE_NAME = "lite_xml_cache";
    private static XmlCache instance;
    private final SharedPreferences preferences;

    private XmlCache(Context context) {
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // The application context keeps no activity alive through the static field; calling init
        // again replaces the instance.
        instance = new XmlCache(context.getApplicationContext());
    }

    public static XmlCache getInstance() {
        // Null until init has run.
        return instance;
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Null when nothing is stored under the key.
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key) {
        // A key with nothing stored under it reads as false.
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putStringSet(String key, Set<String> value) {
        preferences.edit().putStringSet(key, new HashSet<>(value)).apply();
    }

    /**
     * A copy the caller may change, or null when nothing is stored under the key.
     */
    public Set<String> getStringSet(String key) {
        Set<String> set = preferences.getStringSet(key, null);
        return set == null ? null : new HashSet<>(set);
    }
}
