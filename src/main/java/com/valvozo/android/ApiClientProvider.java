package com.valvozo.android;

import app.cards.ValueFactory;

/**
 * Factory for ApiClient. Each get() calls provideApiClient() again, so any reuse of one instance
 * depends on AppModule.
 */
public final class ApiClientProvider implements ValueFactory<ApiClient> {
  private final AppModule module;

  public ApiClientProvider(AppModule module) {
    assert module != null;
    this.module = module;
  }

  @Override public ApiClient get() {
    return provideApiClient();
  }

  /**
   * Proxies a call to {@link AppModule#provideApiClient()}.
   */
  public ApiClient provideApiClient() {
    ApiClient apiClient = module.provideApiClient();
    // A null from the module fails here with a NullPointerException.
    if (apiClient == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return apiClient;
  }

  public static ValueFactory<ApiClient> create(AppModule module) {
    return new ApiClientProvider(module);
  }
}
