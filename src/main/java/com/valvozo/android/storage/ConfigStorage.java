/*
 * Stores one host-app setting, whether audio recording is allowed, in the same preferences file
 * that LocalStorage names.
 */
package com.valvozo.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings made by the host app.
 */
public class ConfigStorage {

    private static final String RECORD_AUDIO_ENABLED = "recordAudioEnabled";

    private final SharedPreferences prefs;

    public ConfigStorage(Context context) {
        prefs = context.getSharedPreferences(LocalStorage.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setRecordAudioEnabled(boolean enabled) {
        prefs.edit().putBoolean(RECORD_AUDIO_ENABLED, enabled).apply();
    }

    public boolean isRecordAudioEnabled() {
        // Off until the host app turns it on, so the form's speech button stays unwired by
        // default.
        return prefs.getBoolean(RECORD_AUDIO_ENABLED, false);
    }
}
