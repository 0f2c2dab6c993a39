/*
 * Builds a WifiKeeper from a Context alone, for use as GameRepository's fifth constructor
 * argument. The context provider is called on every get(), and every call returns a new
 * WifiKeeper.
 */
package de.fenvizo.game;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WifiKeeper_Factory implements Factory<WifiKeeper> {
  private final Provider<Context> contextProvider;

  private WifiKeeper_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WifiKeeper get() {
    return newInstance(contextProvider.get());
  }

  public static WifiKeeper_Factory create(Provider<Context> contextProvider) {
    return new WifiKeeper_Factory(contextProvider);
  }

  public static WifiKeeper newInstance(Context ctx) {
    return new WifiKeeper(ctx);
  }
}
