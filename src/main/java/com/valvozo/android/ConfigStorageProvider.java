/*
 * Hands every get() to AppModule.provideConfigStorage and rejects a null result with a
 * NullPointerException. Nothing is stored here, so repeated calls share an instance only if the
 * module returns one.
 */
package com.valvozo.android;

import com.valvozo.android.storage.ConfigStorage;

import app.cards.ValueFactory;

public final class ConfigStorageProvider implements ValueFactory<ConfigStorage> {
  private final AppModule module;

  public ConfigStorageProvider(AppModule module) {
    // Runs only when assertions are enabled; otherwise a null module fails at get().
    assert module != null;
    this.module = module;
  }

  @Override public ConfigStorage get() {
    return provideConfigStorage();
  }

  /**
   * Proxies a call to {@link AppModule#provideConfigStorage()}.
   */
  public ConfigStorage provideConfigStorage() {
    ConfigStorage configStorage = module.provideConfigStorage();
    if (configStorage == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return configStorage;
  }

  public static ValueFactory<ConfigStorage> create(AppModule module) {
    return new ConfigStorageProvider(module);
  }
}
