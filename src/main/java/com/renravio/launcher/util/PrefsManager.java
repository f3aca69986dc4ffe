/*
 * Wraps the private "launcher" preferences file in one shared instance, built from StarApp's
 * application context on the first getInstance call.
 */
package com.renravio.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordano.StarApp;

/**
 * The launcher's stored settings: the signed-in profile ("infomation") and the API token.
 */
public class PrefsManager {
    private static PrefsManager mInstance;
    private final SharedPreferences mPrefs;

    private PrefsManager(Context context) {
        mPrefs = context.getSharedPreferences("launcher", Context.MODE_PRIVATE);
    }

    public static synchronized PrefsManager getInstance() {
        if (mInstance == null) {
            // The application context outlives any screen, so the held instance keeps no activity
            // alive.
            mInstance = new PrefsManager(StarApp.getAppContext());
        }
        return mInstance;
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following getString already sees the value.
        mPrefs.edit().putString(key, value).apply();
    }

    public boolean contains(String key) {
        return mPrefs.contains(key);
    }

    public void remove(String key) {
        mPrefs.edit().remove(key).apply();
    }

    public void saveToken(String token) {
        putString("token", token);
    }
}
