/*
 * Process-wide singleton that stores the server address and port as strings in a private
 * SharedPreferences file. The first access must pass a Context. After that, the no-argument
 * getInstance works, and before that it throws IllegalArgumentException. Writes are committed
 * synchronously, and reads return null for keys never stored.
 */
package com.dalvezo.fdlive.f1;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

public class SettingsPreference {

    private static final String SETTINGS_NAME = "default_settings";
    private static final String KEY_ADDRESS = "key.ADDRESS";
    private static final String KEY_PORT = "key.PORT";

    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;

    private static SettingsPreference mInstance;

    /**
     * Lazily creates the instance without synchronization. The Context is used only to open the
     * preferences and is not kept.
     */
    public static SettingsPreference getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SettingsPreference(context);
        }
        return mInstance;
    }

    public static SettingsPreference getInstance() {
        if (mInstance == null) {
            throw new IllegalArgumentException("Should use getInstance(Context) at least once before using this method.");
        }
        return mInstance;
    }

    public void putAddress(String address) {
        putString(KEY_ADDRESS, address);
    }

    public String getAddress() {
        return getString(KEY_ADDRESS);
    }

    public void putPort(String port) {
        putString(KEY_PORT, port);
    }

    public String getPort() {
        return getString(KEY_PORT);
    }

    private SettingsPreference(Context context) {
        mPreferences = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();
    }

    private void putString(String key, @Nullable String value) {
        // Each write uses a fresh editor, and commit blocks until the value is on disk. Passing
        // null removes the key.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    @Nullable
    private String getString(String key) {
        return mPreferences.getString(key, null);
    }


}
