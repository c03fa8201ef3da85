/*
 * Central place where the SDK's concrete objects are constructed. Context-backed storages get the
 * context passed at construction. Objects with dependencies receive them as parameters, so the
 * wiring is decided by whoever calls these methods. No method caches its result, so two calls
 * return two separate instances.
 */
package com.valvozo.android;

import android.content.Context;

import com.valvozo.android.storage.CacheStorage;
import com.valvozo.android.storage.ConfigStorage;
import com.valvozo.android.storage.ContentStore;
import com.valvozo.android.storage.EventStorage;
import com.valvozo.android.storage.LocalStorage;
import com.valvozo.android.storage.SessionStorage;
import com.valvozo.android.storage.UserProfile;

import app.cards.AdQueue;
import app.cards.EventTracker;
import app.cards.HttpConnector;
import app.cards.TaskExecutor;

/**
 * Builds each of the SDK's objects from the application context. Every call builds a new one;
 * sharing is up to the providers that call it.
 */
public class AppModule {

    /**
     * Used as given by every storage class and by AdActionHandler; the module does not switch to
     * the application context itself.
     */
    private final Context context;

    public AppModule(Context context) {
        this.context = context;
    }

    public LocalStorage providePrefsStorage() {
        return new LocalStorage(context);
    }

    public TaskExecutor provideExecutor() {
        return new TaskExecutor();
    }

    public CacheStorage provideCacheStorage() {
        return new CacheStorage(context);
    }

    public UserProfile provideProfile() {
        return new UserProfile();
    }

    public HttpConnector provideRequester() {
        return new HttpConnector();
    }

    public ApiClient provideApiClient() {
        return new ApiClient();
    }

    public SdkServerClient provideClient(LocalStorage prefsStorage, CacheStorage cacheStorage, ApiClient adLoader,
                                         TaskExecutor executor, UserProfile profile, HttpConnector requester) {
        // SdkServerClient takes its arguments in a different order than this method receives them:
        // executor first, then the API client, local and cache storage, profile and requester.
        return new SdkServerClient(executor, adLoader, prefsStorage, cacheStorage, profile, requester);
    }

    public ContentStore provideMetricsStorage() {
        return new ContentStore(context);
    }

    public EventTracker provideTracker(LocalStorage prefsStorage, ContentStore metricsStorage, SdkServerClient serverClient) {
        // Nothing here ties these arguments together, so passing the same LocalStorage to the
        // tracker and to the server client is the caller's job.
        return new EventTracker(prefsStorage, metricsStorage, serverClient);
    }

    public ConfigStorage provideConfigStorage() {
        return new ConfigStorage(context);
    }

    public SessionStorage provideSessionStorage() {
        return new SessionStorage(context);
    }

    public AdQueue provideAdQueue(CacheStorage cacheStorage, SdkServerClient serverClient, TaskExecutor executor) {
        return new AdQueue(cacheStorage, serverClient, executor);
    }

    public EventStorage provideEventStorage() {
        return new EventStorage(context);
    }

    public AdActionHandler provideAdActionHandler(LocalStorage prefsStorage, ContentStore metricsStorage,
                                                  TaskExecutor executor, ApiClient adLoader,
                                                  SdkServerClient serverClient, HttpConnector requester) {
        // Among the objects built from other dependencies, only the handler also receives the
        // context.
        return new AdActionHandler(context, prefsStorage, metricsStorage, executor, adLoader, serverClient, requester);
    }
}
