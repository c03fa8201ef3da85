package com.valvozo.android;

import app.cards.HttpConnector;
import app.cards.ValueFactory;

/**
 * Factory for HttpConnector. Each get() calls provideRequester() again, so any reuse of one
 * instance depends on AppModule.
 */
public final class RequesterProvider implements ValueFactory<HttpConnector> {
  private final AppModule module;

  public RequesterProvider(AppModule module) {
    assert module != null;
    this.module = module;
  }

  @Override public HttpConnector get() {
    return provideRequester();
  }

  /**
   * Proxies a call to {@link AppModule#provideRequester()}.
   */
  public HttpConnector provideRequester() {
    HttpConnector requester = module.provideRequester();
    // A null from the module fails here with a NullPointerException.
    if (requester == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return requester;
  }

  public static ValueFactory<HttpConnector> create(AppModule module) {
    return new RequesterProvider(module);
  }
}
