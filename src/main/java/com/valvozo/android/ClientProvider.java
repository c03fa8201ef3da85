/*
 * Supplies SdkServerClient instances by resolving six providers and passing them to
 * AppModule.provideClient: preferences, cache storage, ad loader, executor, user profile and HTTP
 * connector. Every get() repeats all six lookups and the module call. A client is therefore shared
 * only when the module or the providers hand back shared objects. A null client becomes a
 * NullPointerException before it reaches callers.
 */
package com.valvozo.android;

import com.valvozo.android.storage.CacheStorage;
import com.valvozo.android.storage.LocalStorage;
import com.valvozo.android.storage.UserProfile;

import app.cards.HttpConnector;
import app.cards.TaskExecutor;
import app.cards.ValueFactory;
import app.cards.ValueProvider;

public final class ClientProvider implements ValueFactory<SdkServerClient> {
  private final AppModule module;
  private final ValueProvider<LocalStorage> prefsStorage;
  private final ValueProvider<CacheStorage> cacheStorage;
  private final ValueProvider<ApiClient> adLoader;
  private final ValueProvider<TaskExecutor> executor;
  private final ValueProvider<UserProfile> profile;
  private final ValueProvider<HttpConnector> requester;

  public ClientProvider(
      AppModule module,
      ValueProvider<LocalStorage> prefsStorage,
      ValueProvider<CacheStorage> cacheStorage,
      ValueProvider<ApiClient> adLoader,
      ValueProvider<TaskExecutor> executor,
      ValueProvider<UserProfile> profile,
      ValueProvider<HttpConnector> requester) {
    // These checks apply only with assertions enabled. Without them, a null provider is accepted
    // here and fails on the first get().
    assert module != null;
    this.module = module;
    assert prefsStorage != null;
    this.prefsStorage = prefsStorage;
    assert cacheStorage != null;
    this.cacheStorage = cacheStorage;
    assert adLoader != null;
    this.adLoader = adLoader;
    assert executor != null;
    this.executor = executor;
    assert profile != null;
    this.profile = profile;
    assert requester != null;
    this.requester = requester;
  }

  @Override public SdkServerClient get() {
    return provideClient();
  }

  /**
   * Proxies a call to {@link AppModule#provideClient(LocalStorage, CacheStorage, ApiClient, TaskExecutor, UserProfile, HttpConnector)}.
   */
  public SdkServerClient provideClient() {
    // All six argument types differ, so any reordering fails to compile instead of silently mixing
    // up dependencies.
    SdkServerClient client = module.provideClient(prefsStorage.get(), cacheStorage.get(), adLoader.get(), executor.get(), profile.get(), requester.get());
    // This covers the one case the module can get wrong at run time; downstream code can then
    // assume a non-null client.
    if (client == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return client;
  }

  public static ValueFactory<SdkServerClient> create(
      AppModule module,
      ValueProvider<LocalStorage> prefsStorage,
      ValueProvider<CacheStorage> cacheStorage,
      ValueProvider<ApiClient> adLoader,
      ValueProvider<TaskExecutor> executor,
      ValueProvider<UserProfile> profile,
      ValueProvider<HttpConnector> requester) {
    return new ClientProvider(module, prefsStorage, cacheStorage, adLoader, executor, profile, requester);
  }
}
