/*
 * Field injection for ColorTvCore. The constructor stores eight providers, and inject pulls one
 * value from each and assigns it to the matching package-private field. Nothing is cached here, so
 * whether two injections share objects depends on the providers. With factory providers, each
 * inject gives the core new storages, clients and handler.
 */
package com.valvozo.android;

import com.valvozo.android.storage.ConfigStorage;
import com.valvozo.android.storage.LocalStorage;
import com.valvozo.android.storage.SessionStorage;
import com.valvozo.android.storage.UserProfile;

import app.cards.EventTracker;
import app.cards.Injector;
import app.cards.TaskExecutor;
import app.cards.ValueProvider;

/**
 * Sets ColorTvCore's fields from the providers, in the order SdkComponentImpl passes them.
 */
public final class ColorTvCoreInjector implements Injector<ColorTvCore> {
  private final ValueProvider<LocalStorage> prefsStorage;
  private final ValueProvider<TaskExecutor> executor;
  private final ValueProvider<SdkServerClient> serverClient;
  private final ValueProvider<EventTracker> eventTracker;
  private final ValueProvider<ConfigStorage> configStorage;
  private final ValueProvider<SessionStorage> sessionStorage;
  private final ValueProvider<UserProfile> userProfile;
  private final ValueProvider<AdActionHandler> adController;

  public ColorTvCoreInjector(ValueProvider<LocalStorage> prefsStorage,
      ValueProvider<TaskExecutor> executor,
      ValueProvider<SdkServerClient> serverClient,
      ValueProvider<EventTracker> eventTracker,
      ValueProvider<ConfigStorage> configStorage,
      ValueProvider<SessionStorage> sessionStorage,
      ValueProvider<UserProfile> userProfile,
      ValueProvider<AdActionHandler> adController) {
    // Unlike the provider classes, no argument is checked here; a null provider fails only when
    // inject calls it.
    this.prefsStorage = prefsStorage;
    this.executor = executor;
    this.serverClient = serverClient;
    this.eventTracker = eventTracker;
    this.configStorage = configStorage;
    this.sessionStorage = sessionStorage;
    this.userProfile = userProfile;
    this.adController = adController;
  }

  /**
   * Static factory that returns the instance typed as the Injector interface.
   */
  public static Injector<ColorTvCore> create(ValueProvider<LocalStorage> prefsStorage,
      ValueProvider<TaskExecutor> executor,
      ValueProvider<SdkServerClient> serverClient,
      ValueProvider<EventTracker> eventTracker,
      ValueProvider<ConfigStorage> configStorage,
      ValueProvider<SessionStorage> sessionStorage,
      ValueProvider<UserProfile> userProfile,
      ValueProvider<AdActionHandler> adController) {
    return new ColorTvCoreInjector(prefsStorage, executor, serverClient, eventTracker, configStorage,
        sessionStorage, userProfile, adController);
  }

  /**
   * Providers are called in field order, each exactly once per call. Fields assigned before a
   * get() that throws keep their new values.
   */
  @Override public void inject(ColorTvCore instance) {
    instance.storage = prefsStorage.get();
    instance.executor = executor.get();
    instance.serverClient = serverClient.get();
    instance.eventTracker = eventTracker.get();
    instance.configStorage = configStorage.get();
    instance.sessionStorage = sessionStorage.get();
    instance.userProfile = userProfile.get();
    instance.adController = adController.get();
  }
}
