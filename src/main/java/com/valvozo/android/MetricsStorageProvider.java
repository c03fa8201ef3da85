/*
 * Provides the ContentStore type that holds counters such as clicks, by calling
 * AppModule.provideMetricsStorage on every get(). A null result throws NullPointerException, and
 * no instance is kept here.
 */
package com.valvozo.android;

import com.valvozo.android.storage.ContentStore;

import app.cards.ValueFactory;

public final class MetricsStorageProvider implements ValueFactory<ContentStore> {
  private final AppModule module;

  public MetricsStorageProvider(AppModule module) {
    // Enforced only under enabled assertions; otherwise a null module fails later, in get().
    assert module != null;
    this.module = module;
  }

  @Override public ContentStore get() {
    return provideMetricsStorage();
  }

  /**
   * Proxies a call to {@link AppModule#provideMetricsStorage()}.
   */
  public ContentStore provideMetricsStorage() {
    ContentStore metricsStorage = module.provideMetricsStorage();
    if (metricsStorage == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return metricsStorage;
  }

  public static ValueFactory<ContentStore> create(AppModule module) {
    return new MetricsStorageProvider(module);
  }
}
