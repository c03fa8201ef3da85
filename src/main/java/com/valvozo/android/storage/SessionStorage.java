/*
 * Opens the shared SDK preferences file that LocalStorage names and holds that handle; it reads
 * and writes nothing itself.
 */
package com.valvozo.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's session preferences.
 */
public class SessionStorage {

    private final SharedPreferences prefs;

    public SessionStorage(Context context) {
        prefs = context.getSharedPreferences(LocalStorage.PREFS_NAME, Context.MODE_PRIVATE);
    }
}
