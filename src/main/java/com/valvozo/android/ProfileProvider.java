/*
 * Fetches a UserProfile from AppModule.provideProfile on every get() and throws
 * NullPointerException for a null result. Nothing is stored between calls.
 */
package com.valvozo.android;

import com.valvozo.android.storage.UserProfile;

import app.cards.ValueFactory;

public final class ProfileProvider implements ValueFactory<UserProfile> {
  private final AppModule module;

  public ProfileProvider(AppModule module) {
    // Only with assertions enabled; without them, a null module fails at get().
    assert module != null;
    this.module = module;
  }

  @Override public UserProfile get() {
    return provideProfile();
  }

  /**
   * Proxies a call to {@link AppModule#provideProfile()}.
   */
  public UserProfile provideProfile() {
    UserProfile profile = module.provideProfile();
    if (profile == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return profile;
  }

  public static ValueFactory<UserProfile> create(AppModule module) {
    return new ProfileProvider(module);
  }
}
