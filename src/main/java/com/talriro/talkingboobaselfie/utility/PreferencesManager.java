/*
 * A single instance offers get and put overloads for boolean, int and String values. Each put uses
 * apply, so the new value is visible to reads at once while the disk write happens in the
 * background.
 */
package com.talriro.talkingboobaselfie.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.talriro.talkingboobaselfie.App;

/**
 * The app's shared preferences. They are looked up on every call, so the manager can be used
 * from anywhere once App.onCreate has finished.
 */
public class PreferencesManager {
    private static final String PREFS_NAME = "app_prefs";
    private static final PreferencesManager sInst = new PreferencesManager();

    public static PreferencesManager getInst() {
        return sInst;
    }

    private SharedPreferences getPrefs() {
        // MODE_PRIVATE keeps the file readable only by this app.
        return App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean get(String key, boolean defValue) {
        // Reading a key stored with a different type throws ClassCastException; it does not return
        // the default.
        return getPrefs().getBoolean(key, defValue);
    }

    public int get(String key, int defValue) {
        return getPrefs().getInt(key, defValue);
    }

    public String get(String key, String defValue) {
        return getPrefs().getString(key, defValue);
    }

    public void put(String key, boolean value) {
        // apply does not report failure, so a caller cannot know whether the disk write succeeded.
        getPrefs().edit().putBoolean(key, value).apply();
    }

    public void put(String key, int value) {
        getPrefs().edit().putInt(key, value).apply();
    }

    public void put(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }
}
