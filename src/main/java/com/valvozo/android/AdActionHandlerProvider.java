/*
 * Adapts AppModule's AdActionHandler method to the ValueFactory interface. It holds the module and
 * one provider for each of the method's six arguments. On every get() it asks each provider for a
 * value and passes the six to the module. Whether those values are shared between handlers depends
 * on the providers passed in, not on this class.
 */
package com.valvozo.android;

import com.valvozo.android.storage.ContentStore;
import com.valvozo.android.storage.LocalStorage;

import app.cards.HttpConnector;
import app.cards.TaskExecutor;
import app.cards.ValueFactory;
import app.cards.ValueProvider;

/**
 * Builds an AdActionHandler through AppModule. All six providers are resolved again on every
 * get().
 */
public final class AdActionHandlerProvider implements ValueFactory<AdActionHandler> {
  private final AppModule module;
  private final ValueProvider<LocalStorage> prefsStorage;
  private final ValueProvider<ContentStore> metricsStorage;
  private final ValueProvider<TaskExecutor> executor;
  private final ValueProvider<ApiClient> adLoader;
  private final ValueProvider<SdkServerClient> serverClient;
  private final ValueProvider<HttpConnector> requester;

  public AdActionHandlerProvider(AppModule module,
      ValueProvider<LocalStorage> prefsStorage,
      ValueProvider<ContentStore> metricsStorage,
      ValueProvider<TaskExecutor> executor,
      ValueProvider<ApiClient> adLoader,
      ValueProvider<SdkServerClient> serverClient,
      ValueProvider<HttpConnector> requester) {
    // These asserts run only when assertions are enabled; otherwise a null argument is accepted
    // and fails later, when get() uses it.
    assert module != null;
    this.module = module;
    assert prefsStorage != null;
    this.prefsStorage = prefsStorage;
    assert metricsStorage != null;
    this.metricsStorage = metricsStorage;
    assert executor != null;
    this.executor = executor;
    assert adLoader != null;
    this.adLoader = adLoader;
    assert serverClient != null;
    this.serverClient = serverClient;
    assert requester != null;
    this.requester = requester;
  }

  /**
   * Same as provideAdActionHandler(): each call goes back to the module.
   */
  @Override public AdActionHandler get() {
    return provideAdActionHandler();
  }

  /**
   * Proxies a call to {@link AppModule#provideAdActionHandler(LocalStorage, ContentStore,
   * TaskExecutor, ApiClient, SdkServerClient, HttpConnector)}.
   */
  public AdActionHandler provideAdActionHandler() {
    // The providers are called in argument order on every call, so factory providers build fresh
    // dependencies for each handler.
    AdActionHandler handler = module.provideAdActionHandler(prefsStorage.get(), metricsStorage.get(),
        executor.get(), adLoader.get(), serverClient.get(), requester.get());
    // A null from the module fails here with a NullPointerException instead of reaching callers.
    if (handler == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return handler;
  }

  public static ValueFactory<AdActionHandler> create(AppModule module,
      ValueProvider<LocalStorage> prefsStorage,
      ValueProvider<ContentStore> metricsStorage,
      ValueProvider<TaskExecutor> executor,
      ValueProvider<ApiClient> adLoader,
      ValueProvider<SdkServerClient> serverClient,
      ValueProvider<HttpConnector> requester) {
    // Same as the constructor, typed as the ValueFactory interface.
    return new AdActionHandlerProvider(module, prefsStorage, metricsStorage, executor, adLoader, serverClient, requester);
  }
}
