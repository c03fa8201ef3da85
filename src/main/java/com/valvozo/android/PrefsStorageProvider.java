/*
 * Returns the LocalStorage from AppModule.providePrefsStorage on each get(), failing with
 * NullPointerException on null. This LocalStorage type is where session and advertising ids are
 * read from.
 */
package com.valvozo.android;

import com.valvozo.android.storage.LocalStorage;

import app.cards.ValueFactory;

public final class PrefsStorageProvider implements ValueFactory<LocalStorage> {
  private final AppModule module;

  public PrefsStorageProvider(AppModule module) {
    // Only checked with assertions on; a null module otherwise fails at get().
    assert module != null;
    this.module = module;
  }

  @Override public LocalStorage get() {
    return providePrefsStorage();
  }

  /**
   * Proxies a call to {@link AppModule#providePrefsStorage()}.
   */
  public LocalStorage providePrefsStorage() {
    LocalStorage prefsStorage = module.providePrefsStorage();
    if (prefsStorage == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return prefsStorage;
  }

  public static ValueFactory<LocalStorage> create(AppModule module) {
    return new PrefsStorageProvider(module);
  }
}
