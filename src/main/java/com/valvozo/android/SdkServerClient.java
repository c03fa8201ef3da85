/*
 * Sends the SDK's calls to the backend through ApiClient: install and referrer registration, ad
 * and recommendation requests, the session lifecycle, crash upload, ad status, video tracking, and
 * resolution of VAST wrapper chains. Most public methods read identifiers from LocalStorage and
 * post a Runnable to the NETWORK thread of the TaskExecutor, and results meant for listeners are
 * reposted to MAIN. Session requests share one Handler, used for delayed pings and one-minute
 * retries. A successful POST writes the session id to storage, where later session, ad,
 * recommendation and tracking calls read it. VAST loading recurses through the ad controller,
 * keeping a chain of visited models and a map of untried alternatives.
 */
package com.valvozo.android;

import android.os.Handler;
import android.text.TextUtils;

import com.valvozo.android.ColorTvError.ErrorCode;
import com.valvozo.android.storage.CacheStorage;
import com.valvozo.android.storage.LocalStorage;
import com.valvozo.android.storage.UserProfile;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

import app.cards.Ad;
import app.cards.ConnectionSpeedMonitor;
import app.cards.HttpConnector;
import app.cards.MediaFile;
import app.cards.MediaFileSelector;
import app.cards.HttpResponse;
import app.cards.ResponseListener;
import app.cards.Logger;
import app.cards.TaskExecutor;
import app.cards.VastCallback;
import app.cards.VastModel;
import app.cards.VastParser;

public class SdkServerClient {
    /**
     * Delay before a failed session request is scheduled again: one minute, which is 60000 ms.
     */
    private static final long RETRY_DELAY_MS = TimeUnit.MINUTES.toMillis(1);

    private LocalStorage storage;
    private ApiClient apiClient;
    private TaskExecutor executor;
    private CacheStorage crashStore;
    private UserProfile userProfile;
    private Handler handler;
    private HttpConnector httpConnector;

    public SdkServerClient(TaskExecutor executor, ApiClient apiClient, LocalStorage storage, CacheStorage crashStore, UserProfile userProfile, HttpConnector httpConnector) {
        this.storage = storage;
        this.executor = executor;
        this.apiClient = apiClient;
        this.crashStore = crashStore;
        this.userProfile = userProfile;
        // The no-argument Handler binds to the Looper of the thread running this constructor, so
        // that thread needs a Looper, and pings and retries later run there. Those runnables only
        // repost work to the NETWORK executor.
        this.handler = new Handler();
        this.httpConnector = httpConnector;
    }

    /**
     * Does nothing unless both the app id and the advertising id are non-empty and the
     * installation is not yet flagged as registered. The flag is set only on HTTP 200, so after
     * any other status or an exception, a later call sends the install report again.
     */
    void registerSdk() {
        final String appId = storage.getString(LocalStorage.Key.APP_ID);
        final String adId = storage.getString(LocalStorage.Key.ADVERTISING_ID);

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(adId)
                || storage.getBoolean(LocalStorage.FlagKey.REGISTERED_INSTALLATION)) {
            return;
        }

        executor.execute(TaskExecutor.ThreadType.NETWORK, new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject data = new JSONObject();
                    data.put("sdkVersion", "2.1.0");
                    data.put("appVersion", storage.getString(LocalStorage.Key.APP_VERSION));

                    HttpResponse response = apiClient.reportInstall(appId, adId, data.toString());
                    if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        Logger.info("SERVER: Registered SDK");
                        storage.putBoolean(LocalStorage.FlagKey.REGISTERED_INSTALLATION, true);
                    } else {
                        Logger.warn("Error while registering SDK, status code: " + response.getStatusCode());
                    }
                } catch (IOException e) {
                    Logger.warn("Error while registering SDK because of server connection exception");
                    if (ColorTvSdk.isDebugMode()) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    if (ColorTvSdk.isDebugMode()) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Gated like registerSdk, with the stored referrer also required. A referrer already reported
     * with a 200 response is not sent again; any other outcome leaves the flag unset for a later
     * attempt.
     */
    void registerReferrer() {
        final String referrer = storage.getString(LocalStorage.Key.REFERRER);
        final String appId = storage.getString(LocalStorage.Key.APP_ID);
        final String adId = storage.getString(LocalStorage.Key.ADVERTISING_ID);

        if (TextUtils.isEmpty(referrer) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(adId)
                || storage.getBoolean(LocalStorage.FlagKey.REGISTERED_REFERRER)) {
            return;
        }

        executor.execute(TaskExecutor.ThreadType.NETWORK, new Runnable() {
            @Override
            public void run() {
                try {
                    HttpResponse response = apiClient.reportConversion(appId, adId, referrer);
                    if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        Logger.debug("REFERRER: Successfully registered");
                        storage.putBoolean(LocalStorage.FlagKey.REGISTERED_REFERRER, true);
                    } else {
                        Logger.warn("Error while registering referrer, server response code " + response.getStatusCode());
                    }
                } catch (IOException e) {
                    Logger.warn("Error while registering referrer because of server connection exception");
                    if (ColorTvSdk.isDebugMode()) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Identifiers are read on the calling thread when the request is queued, so a session id
     * stored afterwards is not used for this request. A completed exchange hands the response to
     * callback on the MAIN thread, while exceptions go to callback.onError.
     */
    void requestAd(final String placementId, final String adType, final ResponseListener callback) {
        final String appId = storage.getString(LocalStorage.Key.APP_ID);
        final String adId = storage.getString(LocalStorage.Key.ADVERTISING_ID);
        final String sessionId = storage.getString(LocalStorage.Key.SESSION_ID);

        this.executor.execute(TaskExecutor.ThreadType.NETWORK, new Runnable() {
            @Override
            public void run() {
                try {
                    final HttpResponse response = apiClient.requestAd(appId, placementId, adId, adType, sessionId);
                    executor.execute(TaskExecutor.ThreadType.MAIN, new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(response);
                        }
                    });
                } catch (SocketTimeoutException e) {
                    Logger.warn("Connection timeout, request has been cancelled.");
                    callback.onError(e);
                } catch (IOException e) {
                    Logger.error("Error while fetching ad because of server connection exception");
                    callback.onError(e);
                    if (ColorTvSdk.isDebugMode()) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The four session calls differ only in HTTP method and in whether a successful answer arms
     * the next ping. POST opens a session and pings, PUT with ping is the ping itself, PUT without
     * ping reports a change such as connection speed, and DELETE ends the session.
     */
    public void startSession() {
        scheduleSessionRequest(HttpConnector.Method.POST, true);
    }

    public void updateSession() {
        scheduleSessionRequest(HttpConnector.Method.PUT, false);
    }

    public void pingSession() {
        scheduleSessionRequest(HttpConnector.Method.PUT, true);
    }

    public void endSession() {
        scheduleSessionRequest(HttpConnector.Method.DELETE, false);
    }

    /**
     * Uploads each stored crash one by one and saves back only those that were not accepted, so
     * they can be sent on a later call. For example, with three stored crashes where the second
     * gets a non-success response, the saved array holds just that one crash. An entry that cannot
     * be read as a JSONObject is neither sent nor kept.
     */
    public void sendStoredCrashes() {
        executor.execute(TaskExecutor.ThreadType.NETWORK, new Runnable() {
            @Override
            public void run() {

                JSONArray crashes = crashStore.getCrashes();
                // Returning here skips saveCrashes, so a missing or empty store is left untouched.
                if (crashes == null || crashes.length() == 0) {
                    return;
                }

                String appId = storage.getString(LocalStorage.Key.APP_ID);
                JSONArray failedCrashes = new JSONArray();

                for (int i = 0; i < crashes.length(); i++) {
                    try {
                        JSONObject crash = crashes.getJSONObject(i);
                        try {

                            HttpResponse response = apiClient.reportError(appId, crash);
                            if (!response.isSuccessful()) {
                                failedCrashes.put(crash);
                            }
                        } catch (IOException e) {
                            failedCrashes.put(crash);
                            Logger.error("Error while sending crash because of server connection exception");
                            if (ColorTvSdk.isDebugMode()) {
                                e.printStackTrace();
                            }
                        }

                    } catch (JSONException e) {
                        Logger.error("Error while sending crash because could not parse JSON");
                        if (ColorTvSdk.isDebugMode()) {
                            e.printStackTrace();
                        }
                    }
                }

                // The saved array holds only crashes whose upload failed; when every upload
                // succeeds it is empty.
                crashStore.saveCrashes(failedCrashes);
            }
        });
    }

    /**
     * Each call builds a fresh Runnable, so a retry, or a new POST after a 404, reads the current
     * session id again instead of reusing an old one.
     */
    private void scheduleSessionRequest(HttpConnector.Method method, boolean schedulePing) {
        executor.execute(TaskExecutor.ThreadType.NETWORK, createSessionRunnable(method, schedulePing));
    }

    /**
     * Captures the session id when the request is scheduled, while the app id, advertising id and
     * user id are read when the network thread runs the task. After sending the body,
     * handleResponse decides between storing a new id, arming the next ping, restarting with POST,
     * or retrying after RETRY_DELAY_MS.
     */
    private Runnable createSessionRunnable(final HttpConnector.Method method, final boolean schedulePing) {
        final String sessionId = storage.getString(LocalStorage.Key.SESSION_ID);
        return new Runnable() {
            @Override
            public void run() {
                try {
                    String appId = storage.getString(LocalStorage.Key.APP_ID);
                    String adId = storage.getString(LocalStorage.Key.ADVERTISING_ID);
                    String userId = storage.getString(LocalStorage.Key.USER_ID);
                    JSONObject body = buildBody(sessionId, adId, userId);

                    HttpResponse response = apiClient.reportSession(appId, method, body);
                    handleResponse(response, method, schedulePing);
                    // ConnectionSpeedMonitor is reset only after a DELETE has received an answer.
                    // A DELETE that throws IOException skips this block and goes to retryLater
                    // instead.
                    if (method.equals(HttpConnector.Method.DELETE)) {
                        // Cancels the pending ping and any pending retry alike.
                        handler.removeCallbacksAndMessages(null);
                        ConnectionSpeedMonitor.reset();
                    }
                } catch (JSONException e) {
                    Logger.warn("Error while logging session, invalid JSON");
                    if (ColorTvSdk.isDebugMode()) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    Logger.warn("Error while logging session because of server connection exception");
                    // Any IOException, whether from the request itself or from reading the
                    // response in handleResponse, leads to a retry one minute later with the same
                    // method and ping setting.
                    retryLater(method, schedulePing);
                    if (ColorTvSdk.isDebugMode()) {
                        e.printStackTrace();
                    }
                }
            }

            // sessionId is left out while it is empty, as it is for the first POST before any id
            // is stored. Measuring connection speed passes connectionSpeedListener to the monitor,
            // and addUserInfo adds a user object only when the profile has something to send.
            private JSONObject buildBody(String sessionId, String adId, String userId) throws JSONException {
                JSONObject body = new JSONObject();
                if (!TextUtils.isEmpty(sessionId)) {
                    body.put("sessionId", sessionId);
                }
                body.put("identifierForAds", adId);
                body.put("sdkVersion", "2.1.0");
                body.put("appVersion", storage.getString(LocalStorage.Key.APP_VERSION));
                body.put("timezone", TimeZone.getDefault().getID());
                body.put("language", Locale.getDefault().getDisplayLanguage());
                body.put("thirdPartyUserId", userId);
                body.put("connectionSpeed", ConnectionSpeedMonitor.measure(connectionSpeedListener));
                addUserInfo(body);

                return body;
            }

            // A successful answer stores a new id for POST and, when schedulePing is set, rearms
            // the ping. A 404 to a PUT starts a new session with POST. Every other failure,
            // including a 404 to POST or DELETE, is retried after one minute.
            private void handleResponse(HttpResponse response, HttpConnector.Method method, boolean schedulePing) throws IOException, JSONException {
                if (response.isSuccessful()) {
                    storeSessionId(response);
                    if (schedulePing) {
                        applyPingInterval(response);
                    }
                } else {
                    if (response.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND && method.equals(HttpConnector.Method.PUT)) {
                        startSession();
                    } else {
                        retryLater(method, schedulePing);
                    }
                }
            }

            // Only the answer to POST is read for sessionId. A missing key makes getString throw
            // JSONException, which the task logs without retrying.
            private void storeSessionId(HttpResponse response) throws IOException, JSONException {
                if (method == HttpConnector.Method.POST) {
                    String newSessionId = response.getJson().getString("sessionId");
                    storage.putString(LocalStorage.Key.SESSION_ID, newSessionId);
                }
            }

            // The server's pingInterval is in seconds, so 30 becomes a delay of 30000 ms. A
            // missing value gives -1 and no new ping is posted, which ends the ping chain; 0 posts
            // the ping with no delay.
            private void applyPingInterval(HttpResponse response) throws IOException, JSONException {
                if (method != HttpConnector.Method.DELETE) {
                    JSONObject jsonResponse = response.getJson();
                    int pingIntervalS = jsonResponse.optInt("pingInterval", -1);
                    if (pingIntervalS >= 0) {
                        // Replaces a ping still pending, so only one ping chain runs.
                        handler.removeCallbacks(pingRunnable);
                        handler.postDelayed(pingRunnable, TimeUnit.SECONDS.toMillis(pingIntervalS));
                    }
                }
            }

            // Posts to the shared Handler instead of sleeping on the network thread. After
            // RETRY_DELAY_MS it schedules a new request through scheduleSessionRequest rather than
            // rerunning this Runnable.
            private void retryLater(final HttpConnector.Method method, final boolean schedulePing) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scheduleSessionRequest(method, schedulePing);
                    }
                }, RETRY_DELAY_MS);
            }
        };
    }

    /**
     * Builds a nested user object from the profile, keeping only an age above zero and non-empty
     * gender and keywords. For example, age 0 with a gender and no keywords yields only the
     * gender; when none of the three qualifies, the user key is not added at all.
     */
    private void addUserInfo(JSONObject requestJson) throws JSONException {
        JSONObject userInfo = new JSONObject();
        int age = userProfile.getAge();
        final String gender = userProfile.getGender();
        String keywords = userProfile.getKeywords();

        if (age > 0) {
            userInfo.put("age", age);
        }

        if (!TextUtils.isEmpty(gender)) {
            userInfo.put("gender", gender);
        }

        if (!TextUtils.isEmpty(keywords)) {
            userInfo.put("keywords", keywords);
        }

        if (userInfo.length() > 0) {
            requestJson.put("user", userInfo);
        }
    }

    /**
     * The same instance is posted each time, so that a new ping replaces a pending one and DELETE
     * can cancel it.
     */
    private Runnable pingRunnable = new Runnable() {
        @Override
        public void run() {
            pingSession();
        }
    };

    /**
     * When ConnectionSpeedMonitor calls onSpeedChanged, the change is sent through updateSession,
     * a PUT that does not arm a ping.
     */
    private ConnectionSpeedMonitor.Listener connectionSpeedListener = new ConnectionSpeedMonitor.Listener() {
        @Override
        public void onSpeedChanged() {
            // A session whose POST is still out has no id to update yet.
            if (!TextUtils.isEmpty(storage.getString(LocalStorage.Key.SESSION_ID))) {
                updateSession();
            }
        }
    };

    /**
     * Reports one ad's status code together with its ad and campaign ids. The server's response is
     * not inspected, and failures are only logged, with no retry.
     */
    public void reportAdStatus(final Ad.Info adInfo, final int statusCode) {
        executor.execute(TaskExecutor.ThreadType.NETWORK, new Runnable() {
            @Override
            public void run() {
                try {
                    String appId = storage.getString(LocalStorage.Key.APP_ID);
                    String adId = storage.getString(LocalStorage.Key.ADVERTISING_ID);
                    String userId = storage.getString(LocalStorage.Key.USER_ID);
                    JSONObject body = new JSONObject();
                    body.put("identifierForAds", adId);
                    body.put("sdkVersion", "2.1.0");
                    body.put("appVersion", storage.getString(LocalStorage.Key.APP_VERSION));
                    body.put("thirdPartyUserId", userId);
                    body.put("aid", adInfo.getAdId());
                    body.put("cid", adInfo.getCampaignId());
                    body.put("statusCode", statusCode);

                    apiClient.reportAdInfo(appId, body);

                } catch (JSONException e) {
                    Logger.warn("Error while posting ad info, invalid JSON");
                    if (ColorTvSdk.isDebugMode()) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    Logger.warn("Error while posting ad info because of server connection exception");
                    if (ColorTvSdk.isDebugMode()) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Starts resolving the ad's VAST tag with an empty chain of visited models and an empty map of
     * alternatives. Every nested request for this ad shares both.
     */
    public void loadVast(Ad ad, VastCallback callback) {
        requestVast(ad.getVast().getTagUrl(), ad, new LinkedList<String>(),
                new TreeMap<Integer, List<VastModel>>(), callback);
    }

    /**
     * Fetches url through the ad controller of the SdkEntryPoint singleton, so
     * EntryPointFactory.createInstance must have run first or getInstance returns null. A new
     * listener is created for each request, but it mutates the vastChain and fallbacks passed in,
     * which is how the wrapper levels share state.
     */
    private void requestVast(String url, final Ad ad, final List<String> vastChain,
                             final TreeMap<Integer, List<VastModel>> fallbacks,
                             final VastCallback callback) {

        SdkEntryPoint entryPoint = SdkEntryPoint.EntryPointFactory.getInstance();
        entryPoint.getAdController().fetchVastAd(url, new ResponseListener() {
            @Override
            public void onResponse(HttpResponse response) {
                super.onResponse(response);
                try {
                    // A body that fails to parse is handled by fail(), which resumes from a stored
                    // alternative when one exists and only otherwise reports
                    // INTERNAL_SERVER_ERROR.
                    List<VastModel> models = VastParser.parse(response.getBody());
                    processModels(models);

                } catch (ParserConfigurationException | SAXException | IOException e) {
                    Logger.warn("Error while parsing VAST configuration");
                    fail(ErrorCode.INTERNAL_SERVER_ERROR, "Couldn't parse the VAST configuration", e);
                }
            }

            // Walks the parsed models in order until one can be used. A wrapper with a tag URL is
            // followed; an inline model is accepted when it has media files and the file picked by
            // MediaFileSelector answers a GET with a 2xx status. Each rejected model is dropped
            // through nextFallback, which also switches to the alternatives saved at the latest
            // wrapper level once the current list runs out. Only when nothing is left does the
            // callback get NO_ADS.
            private void processModels(List<VastModel> models) {
                if (models.isEmpty()) {
                    Logger.warn("VAST model is empty. Trying to get fallback VAST.");
                    models = nextFallback(models);
                }

                // Example: the tag returns [W1, I2], where W1 is a wrapper. followWrapper makes
                // the chain [W1], saves [I2] under key 0 and requests W1's URL. If that returns
                // only an unreachable inline I3, nextFallback drops I3, trims the chain back to
                // empty and returns [I2], so this loop continues with I2 from the first response.
                while (!models.isEmpty()) {

                    final VastModel model = models.get(0);
                    final MediaFile mediaFile = MediaFileSelector.select(model.getMediaFiles());

                    if (model.isWrapper()) {
                        if (!model.getAdTagUrl().isEmpty()) {
                            followWrapper(models, model);
                            return;
                        } else {
                            Logger.warn("VAST wrapper doesn't have VastAdTagUrl. Trying to get fallback VAST.");
                        }
                    } else {
                        if (!model.getMediaFiles().isEmpty() && isUrlReachable(mediaFile.getUrl())) {
                            useMediaFile(model);
                            return;
                        } else {
                            Logger.warn("Couldn't load ad media file. Trying to get fallback VAST.");
                        }
                    }

                    models = nextFallback(models);
                }

                if (models.isEmpty()) {
                    Logger.error("No more fallback VAST models. Loading VAST ad failed.");
                    callback.onError(ErrorCode.NO_ADS, "No ads are present in the VAST tag");
                }
            }

            // Returns without waiting. The next level's result arrives through the listener of the
            // nested requestVast call, which shares this request's chain, fallbacks and callback.
            private void followWrapper(List<VastModel> models, VastModel model) {
                recordChain(models);
                SdkServerClient.this.requestVast(model.getAdTagUrl(),
                        ad, vastChain, fallbacks, callback);
            }

            // The wrapper's position in vastChain becomes the key for the siblings left after it,
            // so trimChain can later cut the chain back to exactly that level.
            private void recordChain(List<VastModel> models) {
                vastChain.add(models.get(0).toString());
                storeFallback(models, vastChain.size() - 1);
            }

            // Removes the wrapper being followed from the list. The remaining siblings are saved
            // only when there are some, so fallbacks holds only non-empty lists.
            private void storeFallback(List<VastModel> models, int chainPosition) {
                models.remove(0);
                if (!models.isEmpty()) {
                    fallbacks.put(chainPosition, models);
                }
            }

            // Appends the chosen inline model, so the chain runs from the outermost wrapper down
            // to it, then attaches that chain to the ad and reports success. No further
            // alternatives are tried.
            private void useMediaFile(VastModel model) {
                vastChain.add(model.toString());
                ad.getVast().setChain(vastChain);
                callback.onLoaded(ad);
            }

            // Drops the current head model. Once the list is empty, it cuts the chain back to the
            // highest saved position, removing the wrapper entry there and everything after it,
            // and returns the alternatives saved under that position. With nothing saved, the
            // empty list is returned and the caller ends the search.
            private List<VastModel> nextFallback(List<VastModel> models) {
                if (!models.isEmpty()) {
                    models.remove(0);
                }

                if (models.isEmpty() && !fallbacks.isEmpty()) {
                    int lastChainPosition = fallbacks.lastKey();
                    trimChain(lastChainPosition);
                    models = popFallback();
                }

                return models;
            }

            // For example, the chain [W1, W2, I3] trimmed at position 1 becomes [W1].
            private void trimChain(int chainPosition) {
                while (chainPosition < vastChain.size()) {
                    vastChain.remove(chainPosition);
                }
            }

            // Removes the entry as it is taken, so each saved group of alternatives is tried at
            // most once.
            private List<VastModel> popFallback() {
                int lastChainPosition = fallbacks.lastKey();
                List<VastModel> newModels = fallbacks.get(lastChainPosition);
                fallbacks.remove(lastChainPosition);
                return newModels;
            }

            // Entered when a response cannot be parsed or the request fails. Passing an empty list
            // skips the head removal in nextFallback and goes straight to the saved alternatives.
            // Processing resumes with them if any exist; otherwise the code and message reach the
            // callback.
            private void fail(ErrorCode code, String message, Exception e) {
                List<VastModel> newModels = nextFallback(new ArrayList<VastModel>());
                if (!newModels.isEmpty()) {
                    processModels(newModels);
                } else {
                    reportFailure(code, message, e);
                }
            }

            private void reportFailure(ErrorCode code, String message, Exception e) {
                if (ColorTvSdk.isDebugMode() && e != null) {
                    e.printStackTrace();
                }
                callback.onError(code, message);
            }

            // A non-success HTTP answer ends this level with INTERNAL_SERVER_ERROR unless a saved
            // alternative remains.
            @Override
            public void onFailure(HttpResponse response) {
                try {
                    fail(ErrorCode.INTERNAL_SERVER_ERROR,
                            "HttpResponse failed with code: " + response.getStatusCode(), null);
                } catch (IOException e) {
                    // ignored
                }
            }

            // Network exceptions are reported as NETWORK_ERROR, again only when no saved
            // alternative is left; the exception itself is not passed to fail().
            @Override
            public void onError(Exception e) {
                fail(ErrorCode.NETWORK_ERROR, "Request failed", null);
            }
        });
    }

    /**
     * Opens a GET to the media URL and treats only a status from 200 to 299 as reachable. Any
     * IOException, including one thrown while opening, counts as unreachable, and an opened
     * connection is always disconnected.
     */
    private boolean isUrlReachable(String url) {
        boolean reachable = false;
        try {
            HttpURLConnection connection = httpConnector.openConnection(url, HttpConnector.Method.GET);
            try {
                reachable = connection.getResponseCode() >= 200 && connection.getResponseCode() < 300;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // treated as unreachable
        }
        return reachable;
    }

    /**
     * Works like requestAd: the session id is captured at call time and the app id when the task
     * runs. A completed exchange is delivered to callback on the MAIN thread whatever its status.
     */
    public void fetchRecommendations(final String contentId, final String category, final ResponseListener callback) {
        final String sessionId = storage.getString(LocalStorage.Key.SESSION_ID);
        executor.execute(TaskExecutor.ThreadType.NETWORK, new Runnable() {
            @Override
            public void run() {
                try {
                    final String appId = storage.getString(LocalStorage.Key.APP_ID);
                    final HttpResponse response = apiClient.requestRecommendation(contentId, appId, category, sessionId);
                    executor.execute(TaskExecutor.ThreadType.MAIN, new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(response);
                        }
                    });
                } catch (SocketTimeoutException e) {
                    Logger.warn("Connection timeout, request has been cancelled.");
                    callback.onError(e);
                } catch (IOException e) {
                    Logger.error("Error while fetching content recommendation because of server connection exception");
                    callback.onError(e);
                    if (ColorTvSdk.isDebugMode()) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sends one video event. sessionId is included only when non-empty and watchedSeconds only
     * when not null, and the outcome is only logged.
     */
    public void trackVideoEvent(final String videoId,
                                final String eventType,
                                final Long watchedSeconds) {
        final String sessionId = storage.getString(LocalStorage.Key.SESSION_ID);
        executor.execute(TaskExecutor.ThreadType.NETWORK, new Runnable() {
            @Override
            public void run() {
                String appId = storage.getString(LocalStorage.Key.APP_ID);
                try {
                    JSONObject body = buildEventBody();
                    apiClient.reportTrackingEvent(appId, body);
                } catch (JSONException e) {
                    Logger.error("Error while preparing body for video tracking request");
                    if (ColorTvSdk.isDebugMode()) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    Logger.error("Error while sending video tracking event because of server connection exception");
                    if (ColorTvSdk.isDebugMode()) {
                        e.printStackTrace();
                    }
                }
            }

            private JSONObject buildEventBody() throws JSONException {
                JSONObject body = new JSONObject();
                if (!TextUtils.isEmpty(sessionId)) {
                    body.put("sessionId", sessionId);
                }
                body.put("videoId", videoId);
                body.put("eventType", eventType);
                if (watchedSeconds != null) {
                    body.put("watchedSeconds", watchedSeconds);
                }

                return body;
            }
        });
    }
}
