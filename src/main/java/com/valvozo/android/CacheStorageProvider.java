/*
 * Delegates each get() to AppModule.provideCacheStorage and turns a null result into a
 * NullPointerException. No instance is stored here, so reuse across calls depends on the module.
 */
package com.valvozo.android;

import com.valvozo.android.storage.CacheStorage;

import app.cards.ValueFactory;

public final class CacheStorageProvider implements ValueFactory<CacheStorage> {
  private final AppModule module;

  public CacheStorageProvider(AppModule module) {
    // Enforced only with assertions enabled; otherwise a null module fails at the first get().
    assert module != null;
    this.module = module;
  }

  @Override public CacheStorage get() {
    return provideCacheStorage();
  }

  /**
   * Proxies a call to {@link AppModule#provideCacheStorage()}.
   */
  public CacheStorage provideCacheStorage() {
    CacheStorage cacheStorage = module.provideCacheStorage();
    if (cacheStorage == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return cacheStorage;
  }

  public static ValueFactory<CacheStorage> create(AppModule module) {
    return new CacheStorageProvider(module);
  }
}
