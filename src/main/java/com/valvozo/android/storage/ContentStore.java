/*
 * Keeps one int count per Counter constant in the shared SDK preferences file, keyed by the
 * constant's name.
 */
package com.valvozo.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's counters.
 */
public class ContentStore {

    public enum Counter { CLICKS_COUNT }

    private final SharedPreferences prefs;

    public ContentStore(Context context) {
        prefs = context.getSharedPreferences(LocalStorage.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two calls on one instance can't both read the same count; an absent count
     * reads 0, so the first call stores 1.
     */
    public synchronized void increment(Counter counter) {
        prefs.edit().putInt(counter.name(), prefs.getInt(counter.name(), 0) + 1).apply();
    }
}
