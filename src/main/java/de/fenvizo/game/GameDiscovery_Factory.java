/*
 * Builds a GameDiscovery that needs only an Android Context. The context is fetched from its
 * provider on every get(), so the factory holds nothing but the provider itself.
 */
package de.fenvizo.game;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GameDiscovery_Factory implements Factory<GameDiscovery> {
  private final Provider<Context> contextProvider;

  private GameDiscovery_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public GameDiscovery get() {
    return newInstance(contextProvider.get());
  }

  public static GameDiscovery_Factory create(Provider<Context> contextProvider) {
    return new GameDiscovery_Factory(contextProvider);
  }

  /**
   * This static entry skips providers, for callers that already hold a Context.
   */
  public static GameDiscovery newInstance(Context ctx) {
    return new GameDiscovery(ctx);
  }
}
