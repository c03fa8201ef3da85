package com.valvozo.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Crash reports waiting to be sent, kept as one JSON array.
 */
public class CacheStorage {

    private static final String CRASHES = "crashes";

    private final SharedPreferences prefs;

    public CacheStorage(Context context) {
        prefs = context.getSharedPreferences(LocalStorage.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stored text that does not parse counts as no crashes.
     */
    public JSONArray getCrashes() {
        try {
            return new JSONArray(prefs.getString(CRASHES, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public void saveCrashes(JSONArray crashes) {
        prefs.edit().putString(CRASHES, crashes.toString()).apply();
    }
}
