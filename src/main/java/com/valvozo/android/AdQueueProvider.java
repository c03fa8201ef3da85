/*
 * Builds an AdQueue by resolving the cache storage, server client and executor from their
 * providers and passing them to AppModule.provideAdQueue. get() and provideAdQueue() make the same
 * call, and nothing is stored between calls. Whether queues are shared therefore depends on the
 * module.
 */
package com.valvozo.android;

import com.valvozo.android.storage.CacheStorage;

import app.cards.AdQueue;
import app.cards.TaskExecutor;
import app.cards.ValueFactory;
import app.cards.ValueProvider;

public final class AdQueueProvider implements ValueFactory<AdQueue> {
  private final AppModule module;
  private final ValueProvider<CacheStorage> cacheStorage;
  private final ValueProvider<SdkServerClient> serverClient;
  private final ValueProvider<TaskExecutor> executor;

  public AdQueueProvider(AppModule module,
      ValueProvider<CacheStorage> cacheStorage,
      ValueProvider<SdkServerClient> serverClient,
      ValueProvider<TaskExecutor> executor) {
    // The checks run only when JVM assertions are enabled. Without them, a null argument surfaces
    // as a NullPointerException at the first get().
    assert module != null;
    this.module = module;
    assert cacheStorage != null;
    this.cacheStorage = cacheStorage;
    assert serverClient != null;
    this.serverClient = serverClient;
    assert executor != null;
    this.executor = executor;
  }

  @Override public AdQueue get() {
    return provideAdQueue();
  }

  /**
   * Proxies a call to {@link AppModule#provideAdQueue(CacheStorage, SdkServerClient, TaskExecutor)}.
   */
  public AdQueue provideAdQueue() {
    // Dependencies are fetched on each call. If serverClient is a ClientProvider,
    // module.provideClient runs once per AdQueue built.
    AdQueue adQueue = module.provideAdQueue(cacheStorage.get(), serverClient.get(), executor.get());
    // A null from the module becomes an immediate exception here instead of reaching callers.
    if (adQueue == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return adQueue;
  }

  /**
   * Returns the factory typed as its interface; it behaves exactly like the constructor.
   */
  public static ValueFactory<AdQueue> create(AppModule module,
      ValueProvider<CacheStorage> cacheStorage,
      ValueProvider<SdkServerClient> serverClient,
      ValueProvider<TaskExecutor> executor) {
    return new AdQueueProvider(module, cacheStorage, serverClient, executor);
  }
}
