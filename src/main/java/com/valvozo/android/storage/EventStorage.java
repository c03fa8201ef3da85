/*
 * Appends event names, in arrival order, to a JSON array string kept under one key in the shared
 * SDK preferences file.
 */
package com.valvozo.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The queue of event names recorded from ad clicks, kept in order.
 */
public class EventStorage {

    private static final String EVENTS = "events";

    private final SharedPreferences prefs;

    public EventStorage(Context context) {
        prefs = context.getSharedPreferences(LocalStorage.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public synchronized void add(String eventName) {
        JSONArray events;
        // A missing key reads as "[]"; a stored value that doesn't parse is discarded, so the
        // queue restarts holding just this name.
        try {
            events = new JSONArray(prefs.getString(EVENTS, "[]"));
        } catch (JSONException e) {
            events = new JSONArray();
        }
        events.put(eventName);
        prefs.edit().putString(EVENTS, events.toString()).apply();
    }
}
