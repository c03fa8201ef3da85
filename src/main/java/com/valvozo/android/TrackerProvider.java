package com.valvozo.android;

import com.valvozo.android.storage.ContentStore;
import com.valvozo.android.storage.LocalStorage;

import app.cards.Tracker;
import app.cards.ValueFactory;
import app.cards.ValueProvider;

/**
 * Builds a Tracker from preferences, a ContentStore and an SdkServerClient. All three providers
 * are resolved again on every get().
 */
public final class TrackerProvider implements ValueFactory<Tracker> {
  private final AppModule module;
  private final ValueProvider<LocalStorage> prefsStorage;
  private final ValueProvider<ContentStore> metricsStorage;
  private final ValueProvider<SdkServerClient> adConfig;

  public TrackerProvider(AppModule module,
      ValueProvider<LocalStorage> prefsStorage,
      ValueProvider<ContentStore> metricsStorage,
      ValueProvider<SdkServerClient> adConfig) {
    assert module != null;
    this.module = module;
    assert prefsStorage != null;
    this.prefsStorage = prefsStorage;
    assert metricsStorage != null;
    this.metricsStorage = metricsStorage;
    assert adConfig != null;
    this.adConfig = adConfig;
  }

  @Override public Tracker get() {
    return provideTracker();
  }

  /**
   * Proxies a call to
   * {@link AppModule#provideTracker(LocalStorage, ContentStore, SdkServerClient)}.
   */
  public Tracker provideTracker() {
    // Dependencies are fetched on each call. If adConfig is a ClientProvider, module.provideClient
    // runs once per Tracker built.
    Tracker tracker = module.provideTracker(prefsStorage.get(), metricsStorage.get(), adConfig.get());
    // A null from the module fails here with a NullPointerException instead of reaching callers.
    if (tracker == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return tracker;
  }

  public static ValueFactory<Tracker> create(AppModule module,
      ValueProvider<LocalStorage> prefsStorage,
      ValueProvider<ContentStore> metricsStorage,
      ValueProvider<SdkServerClient> adConfig) {
    return new TrackerProvider(module, prefsStorage, metricsStorage, adConfig);
  }
}
