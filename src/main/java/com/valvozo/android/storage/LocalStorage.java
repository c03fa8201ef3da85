/*
 * Reads and writes the SDK's string values and boolean flags in one private preferences file,
 * whose name the other storage classes share; each entry's key is its enum constant's name.
 */
package com.valvozo.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's ids and flags, kept in the app's shared preferences.
 */
public class LocalStorage {

    /**
     * Renaming a Key or FlagKey constant leaves its stored value under the old name, out of reach.
     */
    public enum Key { APP_ID, ADVERTISING_ID, APP_VERSION, REFERRER, SESSION_ID, USER_ID }

    public enum FlagKey { REGISTERED_INSTALLATION, REGISTERED_REFERRER }

    /**
     * Package-private so each storage class in this package opens this same file.
     */
    static final String PREFS_NAME = "colortv_sdk";

    private final SharedPreferences prefs;

    public LocalStorage(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public String getString(Key key) {
        return prefs.getString(key.name(), null);
    }

    public void putString(Key key, String value) {
        prefs.edit().putString(key.name(), value).apply();
    }

    /**
     * An unset flag reads false.
     */
    public boolean getBoolean(FlagKey key) {
        return prefs.getBoolean(key.name(), false);
    }

    public void putBoolean(FlagKey key, boolean value) {
        prefs.edit().putBoolean(key.name(), value).apply();
    }
}
