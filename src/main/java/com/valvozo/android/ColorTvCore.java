/*
 * Runs the SDK's public operations against one static instance. init builds or reuses that
 * instance, has the entry point fill its package-private fields, seeds stored ids and pings the
 * server. The load, show, session and setting operations first check that init has run. Loads go
 * through the server client and parse the response into an ItemPage: ad pages are prepared on a
 * network thread, then stored by placement and announced, while recommendation pages are stored by
 * video id. Show calls open ContentGridActivity for a stored page, and the static getters and
 * callbacks let other SDK code read those pages and report close, choice and completion.
 */
package com.valvozo.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.valvozo.android.ColorTvError.ErrorCode;
import com.valvozo.android.storage.ConfigStorage;
import com.valvozo.android.storage.LocalStorage;
import com.valvozo.android.storage.SessionStorage;
import com.valvozo.android.storage.UserProfile;
import com.valvozo.android.ui.ContentGridActivity;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

import app.cards.AdPage;
import app.cards.AdPayloadHandler;
import app.cards.AutoPlayItemPage;
import app.cards.ErrorPage;
import app.cards.EventTracker;
import app.cards.HttpResponse;
import app.cards.ItemPage;
import app.cards.Logger;
import app.cards.ResponseListener;
import app.cards.TaskExecutor;

/**
 * The SDK's single instance behind ColorTvSdk. Its fields are set by ColorTvCoreInjector; the
 * pages loaded for each placement and video id are kept here until shown. Listeners are called on
 * the main thread.
 */
public class ColorTvCore {

    /**
     * Created on the first init and never cleared, so later inits reuse it. The listeners are
     * static so they can be registered before init.
     */
    private static ColorTvCore instance;
    private static ColorTvAdListener adListener;
    private static ColorTvContentRecommendationListener contentRecommendationListener;

    /**
     * Package-private so the injector can set them; on a new instance all stay null until
     * injected.
     */
    LocalStorage storage;
    TaskExecutor executor;
    SdkServerClient serverClient;
    EventTracker eventTracker;
    ConfigStorage configStorage;
    SessionStorage sessionStorage;
    UserProfile userProfile;
    AdActionHandler adController;

    private Context context;
    /**
     * Volatile because onCreate and onDestroy change it while init and setUserId read it, possibly
     * on other threads.
     */
    private volatile boolean sessionRunning;
    /**
     * A later load for the same key replaces the earlier page, and showing does not remove it.
     * ConcurrentHashMap lets a network thread write while other threads read, but it rejects null
     * keys, so a null placement or video id throws NullPointerException.
     */
    private final Map<String, AdPage> adPages = new ConcurrentHashMap<>();
    private final Map<String, AutoPlayItemPage> recommendationPages = new ConcurrentHashMap<>();

    /**
     * Must run on the main thread: the server client it builds posts its pings there.
     */
    static void init(Context context, String appId) {
        // A context whose getApplicationContext() returns null is used directly.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SdkEntryPoint entryPoint = SdkEntryPoint.EntryPointFactory.createInstance(appContext);
        if (instance == null) {
            instance = new ColorTvCore();
        }
        instance.context = appContext;
        // register must fill the injected fields here, because storage and serverClient are read
        // right after.
        entryPoint.register(instance);

        LocalStorage storage = instance.storage;
        storage.putString(LocalStorage.Key.APP_ID, appId);
        // The versionName of this app's own package; a failed lookup gives an empty string.
        storage.putString(LocalStorage.Key.APP_VERSION, getAppVersion(appContext));
        // A session runs from onCreate to onDestroy: a new start has no session id yet.
        if (!instance.sessionRunning) {
            // Calling init while a session runs keeps its session id.
            storage.putString(LocalStorage.Key.SESSION_ID, null);
        }
        // No advertising id service here: one id is made on the first start and kept.
        if (TextUtils.isEmpty(storage.getString(LocalStorage.Key.ADVERTISING_ID))) {
            // TextUtils.isEmpty covers both null and "", so an id is made only when none was
            // stored.
            storage.putString(LocalStorage.Key.ADVERTISING_ID, UUID.randomUUID().toString());
        }
        // These three server calls are made on every init, including repeated ones.
        instance.serverClient.registerSdk();
        instance.serverClient.registerReferrer();
        instance.serverClient.sendStoredCrashes();
    }

    private static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Logs instead of throwing, so a call made before init is dropped after the log line.
     */
    private static boolean isInitialized() {
        if (instance == null) {
            Logger.error("ColorTvSdk.init must be called first");
            return false;
        }
        return true;
    }

    /**
     * The last registration wins; passing null silences the callbacks, which all check for null at
     * call time.
     */
    static void registerAdListener(ColorTvAdListener listener) {
        adListener = listener;
    }

    static void registerContentRecommendationListener(ColorTvContentRecommendationListener listener) {
        contentRecommendationListener = listener;
    }

    /**
     * An ad page is prepared on a network thread (its VAST ads resolved) before it is kept and
     * announced; an error page or a failed request is reported with its code.
     */
    static void loadAd(String adType, final String placement) {
        if (!isInitialized()) {
            return;
        }
        final ColorTvCore core = instance;
        core.serverClient.requestAd(placement, adType, new ResponseListener() {
            @Override
            public void onResponse(final HttpResponse response) {
                // Hops to a network thread whatever thread delivered the response; everything
                // below, including the payload step, runs there.
                core.executor.execute(TaskExecutor.ThreadType.NETWORK, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ItemPage page = ItemPage.parse(response.getBody());
                            if (page instanceof AdPage) {
                                AdPayloadHandler.handle(core.context, core.serverClient, (AdPage) page);
                                // Stored only after handle returns, so showAd never finds a page
                                // whose payload step is unfinished.
                                core.adPages.put(placement, (AdPage) page);
                                core.onMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The listener is read when the posted task runs, not when
                                        // the load started.
                                        if (adListener != null) {
                                            adListener.onAdLoaded(placement);
                                        }
                                    }
                                });
                            } else {
                                // An ErrorPage carries the server's code, and any other non-ad
                                // page becomes INTERNAL_SERVER_ERROR. A failed load leaves any
                                // earlier page for the placement in place.
                                core.reportAdError(placement, errorOf(page, "Ad request failed"));
                            }
                        } catch (IOException | JSONException e) {
                            // The exception itself is neither logged nor passed on; only this
                            // fixed message reaches the listener.
                            core.reportAdError(placement, new ColorTvError(ErrorCode.INTERNAL_SERVER_ERROR,
                                    "Couldn't read the ad response"));
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                core.reportAdError(placement, new ColorTvError(ErrorCode.NETWORK_ERROR, "Ad request failed"));
            }
        });
    }

    private static ColorTvError errorOf(ItemPage page, String fallback) {
        if (page instanceof ErrorPage) {
            ErrorPage errorPage = (ErrorPage) page;
            // forCode maps the server's number: 4 gives NO_AD_LOADED, and an unknown 7 gives
            // INTERNAL_SERVER_ERROR.
            return new ColorTvError(ErrorCode.forCode(errorPage.getErrorCode()), errorPage.getMessage());
        }
        return new ColorTvError(ErrorCode.INTERNAL_SERVER_ERROR, fallback);
    }

    private void reportAdError(final String placement, final ColorTvError error) {
        // Logged on the calling thread; the listener call is posted to the main thread.
        Logger.warn("Ad error for placement " + placement + ": " + error);
        onMain(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdError(placement, error);
                }
            }
        });
    }

    private void reportRecommendationError(final String videoId, final ColorTvError error) {
        Logger.warn("Content recommendation error for video " + videoId + ": " + error);
        onMain(new Runnable() {
            @Override
            public void run() {
                if (contentRecommendationListener != null) {
                    contentRecommendationListener.onContentRecommendationError(videoId, error);
                }
            }
        });
    }

    private void onMain(Runnable runnable) {
        // Relies on the injected executor, so it throws NullPointerException if called before
        // injection.
        executor.execute(TaskExecutor.ThreadType.MAIN, runnable);
    }

    /**
     * Opens the grid for the page loaded for the placement; without one the listener hears
     * NO_AD_LOADED.
     */
    static void showAd(String placement) {
        if (!isInitialized()) {
            return;
        }
        // Only presence is checked; the page stays in the map, and the activity gets just the
        // placement key.
        if (!instance.adPages.containsKey(placement)) {
            instance.reportAdError(placement, new ColorTvError(ErrorCode.NO_AD_LOADED,
                    "No ad loaded for placement " + placement));
            return;
        }
        instance.startGrid(ContentGridActivity.EXTRA_PLACEMENT, placement);
    }

    private void startGrid(String extra, String value) {
        // FLAG_ACTIVITY_NEW_TASK is needed because init stores the application context when there
        // is one, and starting an activity from a non-Activity context needs a new task. The
        // extra's name marks the value as a placement or a video id.
        Intent intent = new Intent(context, ContentGridActivity.class)
                .putExtra(extra, value)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    static void loadContentRecommendation(final String videoId, String placement) {
        if (!isInitialized()) {
            return;
        }
        final ColorTvCore core = instance;
        core.serverClient.fetchRecommendations(videoId, placement, new ResponseListener() {
            @Override
            public void onResponse(HttpResponse response) {
                try {
                    ItemPage page = ItemPage.parse(response.getBody());
                    if (page instanceof AutoPlayItemPage) {
                        // Unlike ads, recommendation pages have no payload step and are stored as
                        // soon as they parse. The placement is used only for the request, not as a
                        // key.
                        core.recommendationPages.put(videoId, (AutoPlayItemPage) page);
                        if (contentRecommendationListener != null) {
                            // Called directly from inside onResponse, without a post through the
                            // executor.
                            contentRecommendationListener.onContentRecommendationLoaded(videoId);
                        }
                    } else {
                        core.reportRecommendationError(videoId, errorOf(page, "Content recommendation request failed"));
                    }
                } catch (IOException | JSONException e) {
                    core.reportRecommendationError(videoId, new ColorTvError(ErrorCode.INTERNAL_SERVER_ERROR,
                            "Couldn't read the content recommendation response"));
                }
            }

            @Override
            public void onError(Exception e) {
                core.reportRecommendationError(videoId, new ColorTvError(ErrorCode.NETWORK_ERROR,
                        "Content recommendation request failed"));
            }
        });
    }

    static void showContentRecommendation(String videoId) {
        if (!isInitialized()) {
            return;
        }
        // Same check as showAd, keyed by video id and also reported with NO_AD_LOADED.
        if (!instance.recommendationPages.containsKey(videoId)) {
            instance.reportRecommendationError(videoId, new ColorTvError(ErrorCode.NO_AD_LOADED,
                    "No content recommendation loaded for video " + videoId));
            return;
        }
        instance.startGrid(ContentGridActivity.EXTRA_VIDEO_ID, videoId);
    }

    /**
     * The page loaded for the placement, or null.
     */
    public static AdPage getAdPage(String placement) {
        // Returns null before init without logging, unlike the operations guarded by
        // isInitialized.
        return instance == null ? null : instance.adPages.get(placement);
    }

    /**
     * The recommendation page loaded for the video id, or null.
     */
    public static AutoPlayItemPage getRecommendationPage(String videoId) {
        return instance == null ? null : instance.recommendationPages.get(videoId);
    }

    /**
     * Needs no init: it only forwards to the listener, on the calling thread.
     */
    public static void onAdClosed(String placement) {
        if (adListener != null) {
            adListener.onAdClosed(placement);
        }
    }

    /**
     * Hands the chosen recommendation to the host app.
     */
    public static void onContentChosen(String videoId, ItemPage.Item item) {
        if (contentRecommendationListener != null) {
            contentRecommendationListener.onContentChosen(videoId, item.getUrl());
        }
    }

    /**
     * The user completed an ad of the placement's page: its reward, if any, goes to the
     * currency listeners.
     */
    public static void onAdCompleted(String placement) {
        AdPage page = getAdPage(placement);
        // Nothing is paid for a reward of zero or less; otherwise every registered currency
        // listener gets the same amount and type.
        if (page != null && page.getRewardAmount() > 0) {
            for (OnCurrencyEarnedListener listener : ColorTvSdk.getOnCurrencyEarnedListeners()) {
                listener.onCurrencyEarned(placement, page.getRewardAmount(), page.getCurrencyType());
            }
        }
    }

    static void onCreate() {
        if (isInitialized()) {
            // sessionRunning decides whether init clears the session id and whether setUserId
            // sends an update.
            instance.sessionRunning = true;
            instance.serverClient.startSession();
        }
    }

    static void onDestroy() {
        if (isInitialized()) {
            instance.sessionRunning = false;
            instance.serverClient.endSession();
        }
    }

    /**
     * The referrer is stored even before init, and sent once the SDK knows its ids.
     */
    static void registerReferrer(Context context, String referrer) {
        // Writes through a LocalStorage of its own, so it works before init; init's
        // registerReferrer call later sends what was stored.
        new LocalStorage(context.getApplicationContext() != null ? context.getApplicationContext() : context)
                .putString(LocalStorage.Key.REFERRER, referrer);
        if (instance != null) {
            instance.serverClient.registerReferrer();
        }
    }

    /**
     * A running session that has its id is updated with the new user id; a later session start
     * carries it anyway.
     */
    static void setUserId(String userId) {
        if (isInitialized()) {
            instance.storage.putString(LocalStorage.Key.USER_ID, userId);
            // A running session without a stored id gets no update; isEmpty treats null and ""
            // alike.
            if (instance.sessionRunning && !TextUtils.isEmpty(instance.storage.getString(LocalStorage.Key.SESSION_ID))) {
                instance.serverClient.updateSession();
            }
        }
    }

    static void setRecordAudioEnabled(boolean enabled) {
        if (isInitialized()) {
            instance.configStorage.setRecordAudioEnabled(enabled);
        }
    }

    static void reportVideoTrackingEvent(String tag, String eventType, Long position) {
        if (isInitialized()) {
            instance.serverClient.trackVideoEvent(tag, eventType, position);
        }
    }

    static UserProfile getUserProfile() {
        // Null before init, after the usual log line.
        return isInitialized() ? instance.userProfile : null;
    }
}
