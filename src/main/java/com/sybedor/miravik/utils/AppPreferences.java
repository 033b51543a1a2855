/*
 * Keeps one lazily created wrapper around a private SharedPreferences file, built from the
 * application context, for writing boolean flags.
 */
package com.sybedor.miravik.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.sybedor.miravik.BDApplication;

/**
 * Boolean flags in the app's "MiraVikPreferences", keyed by a string or by a string resource.
 */
public class AppPreferences {

    private static AppPreferences instance;

    private final SharedPreferences prefs;

    private AppPreferences(Context context) {
        prefs = context.getSharedPreferences("MiraVikPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that racing first calls still create only one instance.
     */
    public static synchronized AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences(BDApplication.getAppContext());
        }
        return instance;
    }

    public void setBoolean(String key, boolean value) {
        // apply updates the in-memory value at once and writes to disk in the background.
        prefs.edit().putBoolean(key, value).apply();
    }

    public void setBooleanForKeyId(int keyId, boolean value) {
        setBoolean(BDApplication.getAppContext().getString(keyId), value);
    }
}
