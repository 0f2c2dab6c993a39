/*
 * Builds a ScreenWaker from a Context alone, and GameRepository takes it as its last constructor
 * argument. Each get() fetches the context anew and returns a new ScreenWaker, with no caching in
 * the factory.
 */
package de.fenvizo.game;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ScreenWaker_Factory implements Factory<ScreenWaker> {
  private final Provider<Context> contextProvider;

  private ScreenWaker_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ScreenWaker get() {
    return newInstance(contextProvider.get());
  }

  public static ScreenWaker_Factory create(Provider<Context> contextProvider) {
    return new ScreenWaker_Factory(contextProvider);
  }

  public static ScreenWaker newInstance(Context ctx) {
    return new ScreenWaker(ctx);
  }
}
