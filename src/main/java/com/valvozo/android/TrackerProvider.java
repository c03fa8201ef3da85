package com.valvozo.android;

import com.valvozo.android.storage.ContentStore;
import com.valvozo.android.storage.LocalStorage;

import app.cards.EventTracker;
import app.cards.ValueFactory;
import app.cards.ValueProvider;

/**
 * Builds an EventTracker from preferences, a ContentStore and an SdkServerClient. All three
 * providers are resolved again on every get().
 */
public final class TrackerProvider implements ValueFactory<EventTracker> {
  private final AppModule module;
  private final ValueProvider<LocalStorage> prefsStorage;
  private final ValueProvider<ContentStore> metricsStorage;
  private final ValueProvider<SdkServerClient> serverClient;

  public TrackerProvider(AppModule module,
      ValueProvider<LocalStorage> prefsStorage,
      ValueProvider<ContentStore> metricsStorage,
      ValueProvider<SdkServerClient> serverClient) {
    assert module != null;
    this.module = module;
    assert prefsStorage != null;
    this.prefsStorage = prefsStorage;
    assert metricsStorage != null;
    this.metricsStorage = metricsStorage;
    assert serverClient != null;
    this.serverClient = serverClient;
  }

  @Override public EventTracker get() {
    return provideTracker();
  }

  /**
   * Proxies a call to
   * {@link AppModule#provideTracker(LocalStorage, ContentStore, SdkServerClient)}.
   */
  public EventTracker provideTracker() {
    // Dependencies are fetched on each call. If serverClient is a ClientProvider,
    // module.provideClient runs once per EventTracker built.
    EventTracker tracker = module.provideTracker(prefsStorage.get(), metricsStorage.get(), serverClient.get());
    // A null from the module fails here with a NullPointerException instead of reaching callers.
    if (tracker == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return tracker;
  }

  public static ValueFactory<EventTracker> create(AppModule module,
      ValueProvider<LocalStorage> prefsStorage,
      ValueProvider<ContentStore> metricsStorage,
      ValueProvider<SdkServerClient> serverClient) {
    return new TrackerProvider(module, prefsStorage, metricsStorage, serverClient);
  }
}
