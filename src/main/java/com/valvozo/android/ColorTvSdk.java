/*
 * Offers the SDK's public static entry points. init checks the platform level and its arguments
 * before starting ColorTvCore. Most other methods forward to ColorTvCore, sometimes filling in a
 * default argument. The class itself keeps only two pieces of static state: a debug flag and the
 * list of currency-earned listeners.
 */
package com.valvozo.android;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.valvozo.android.storage.UserProfile;

import java.util.ArrayList;
import java.util.List;

import app.cards.Logger;
import app.cards.MessageUtils;

public class ColorTvSdk {

    /**
     * Static, so the flag is shared across the whole process and only this class's setter and
     * getter touch it.
     */
    private static boolean debugMode;

    /**
     * Plain ArrayList: the same listener can be added twice, and remove drops only its first
     * occurrence.
     */
    private static List<OnCurrencyEarnedListener> onCurrencyEarnedListeners = new ArrayList<>();

    public static void init(final Context context, final String appId) {
        // The version check comes first, so below API 21 init returns quietly even with an empty
        // appId or null context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Logger.warn("Android API level < 21, AdKit SDK will not initialize");
            return;
        }

        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException(MessageUtils.formatError("Empty appId!"));
        }

        if (context == null) {
            throw new IllegalArgumentException(MessageUtils.formatError("Context is null!"));
        }

        ColorTvCore.init(context, appId);
    }

    public static void addOnCurrencyEarnedListener(final OnCurrencyEarnedListener listener) {
        onCurrencyEarnedListeners.add(listener);
    }

    public static void removeOnCurrencyEarnedListener(final OnCurrencyEarnedListener listener) {
        onCurrencyEarnedListeners.remove(listener);
    }

    public static void clearOnCurrencyEarnedListeners() {
        onCurrencyEarnedListeners.clear();
    }

    /**
     * Returns the live list rather than a copy, so callers see later add and remove calls.
     */
    static List<OnCurrencyEarnedListener> getOnCurrencyEarnedListeners() {
        return onCurrencyEarnedListeners;
    }

    public static void registerAdListener(final ColorTvAdListener listener) {
        ColorTvCore.registerAdListener(listener);
    }

    public static void registerContentRecommendationListener(final ColorTvContentRecommendationListener listener) {
        ColorTvCore.registerContentRecommendationListener(listener);
    }

    public static void loadAd(final String placement) {
        // The first argument is always the empty string here; only the placement comes from the
        // caller.
        ColorTvCore.loadAd("", placement);
    }

    public static void showAd(final String placement) {
        ColorTvCore.showAd(placement);
    }

    public static void loadContentRecommendation(final String videoId, final String placement) {
        ColorTvCore.loadContentRecommendation(videoId, placement);
    }
    
    public static void loadContentRecommendation(final String videoId) {
        // Without a placement this passes "", which ApiClient.requestRecommendation treats like
        // null and omits.
        ColorTvCore.loadContentRecommendation(videoId, "");
    }

    public static void showContentRecommendation(final String videoId) {
        ColorTvCore.showContentRecommendation(videoId);
    }

    public static void reportVideoTrackingEvent(final String tag, final String eventType, final Long position) {
        ColorTvCore.reportVideoTrackingEvent(tag, eventType, position);
    }

    public static void reportVideoTrackingEvent(final String tag, final String eventType) {
        // A null position stands for an event reported without a playback position.
        ColorTvCore.reportVideoTrackingEvent(tag, eventType, null);
    }

    public static void setDebugMode(final boolean debug) {
        debugMode = debug;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void onCreate() {
        ColorTvCore.onCreate();
    }

    public static void onDestroy() {
        ColorTvCore.onDestroy();
    }

    public static void registerReferrer(final Context context, final String referrer) {
        ColorTvCore.registerReferrer(context, referrer);
    }

    public static void setUserId(final String userId) {
        ColorTvCore.setUserId(userId);
    }

    public static void setRecordAudioEnabled(final boolean enabled) {
        ColorTvCore.setRecordAudioEnabled(enabled);
    }

    public static UserProfile getUserProfile() {
        return ColorTvCore.getUserProfile();
    }

}
