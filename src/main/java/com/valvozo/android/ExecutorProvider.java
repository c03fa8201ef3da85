/*
 * Each get() returns whatever AppModule.provideExecutor gives back, with null rejected by a
 * NullPointerException. The factory holds no executor of its own.
 */
package com.valvozo.android;

import app.cards.TaskExecutor;
import app.cards.ValueFactory;

public final class ExecutorProvider implements ValueFactory<TaskExecutor> {
  private final AppModule module;

  public ExecutorProvider(AppModule module) {
    // Effective only with assertions enabled; without them, get() fails instead.
    assert module != null;
    this.module = module;
  }

  @Override public TaskExecutor get() {
    return provideExecutor();
  }

  /**
   * Proxies a call to {@link AppModule#provideExecutor()}.
   */
  public TaskExecutor provideExecutor() {
    TaskExecutor executor = module.provideExecutor();
    if (executor == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return executor;
  }

  public static ValueFactory<TaskExecutor> create(AppModule module) {
    return new ExecutorProvider(module);
  }
}
