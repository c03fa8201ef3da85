/*
 * Delegates every get() to AppModule.provideSessionStorage and rejects a null result with a
 * NullPointerException. No instance is stored, so whether callers share one depends on the module.
 */
package com.valvozo.android;

import com.valvozo.android.storage.SessionStorage;

import app.cards.ValueFactory;

public final class SessionStorageProvider implements ValueFactory<SessionStorage> {
  private final AppModule module;

  public SessionStorageProvider(AppModule module) {
    // Enforced only when assertions are enabled; otherwise a null module fails on get().
    assert module != null;
    this.module = module;
  }

  @Override public SessionStorage get() {
    return provideSessionStorage();
  }

  /**
   * Proxies a call to {@link AppModule#provideSessionStorage()}.
   */
  public SessionStorage provideSessionStorage() {
    SessionStorage sessionStorage = module.provideSessionStorage();
    if (sessionStorage == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return sessionStorage;
  }

  public static ValueFactory<SessionStorage> create(AppModule module) {
    return new SessionStorageProvider(module);
  }
}
