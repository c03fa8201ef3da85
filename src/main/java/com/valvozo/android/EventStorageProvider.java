/*
 * Asks AppModule.provideEventStorage for an EventStorage on each get() and throws
 * NullPointerException when the module returns null. No result is kept between calls.
 */
package com.valvozo.android;

import com.valvozo.android.storage.EventStorage;

import app.cards.ValueFactory;

public final class EventStorageProvider implements ValueFactory<EventStorage> {
  private final AppModule module;

  public EventStorageProvider(AppModule module) {
    // Active only with assertions on; otherwise a null module fails at the first get().
    assert module != null;
    this.module = module;
  }

  @Override public EventStorage get() {
    return provideEventStorage();
  }

  /**
   * Proxies a call to {@link AppModule#provideEventStorage()}.
   */
  public EventStorage provideEventStorage() {
    EventStorage eventStorage = module.provideEventStorage();
    if (eventStorage == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return eventStorage;
  }

  public static ValueFactory<EventStorage> create(AppModule module) {
    return new EventStorageProvider(module);
  }
}
