/*
 * Builds a GameHistory from a Context and a GunStore. get() asks each provider once per call,
 * context first, and passes both straight into newInstance. The factory keeps no object between
 * calls.
 */
package de.fenvizo.game;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.fenvizo.gun.GunStore;

public final class GameHistory_Factory implements Factory<GameHistory> {
  private final Provider<Context> contextProvider;

  private final Provider<GunStore> storeProvider;

  private GameHistory_Factory(Provider<Context> contextProvider, Provider<GunStore> storeProvider) {
    this.contextProvider = contextProvider;
    this.storeProvider = storeProvider;
  }

  @Override
  public GameHistory get() {
    return newInstance(contextProvider.get(), storeProvider.get());
  }

  /**
   * The private constructor makes this the only way to get a factory. The providers are stored as
   * given, with no null check.
   */
  public static GameHistory_Factory create(Provider<Context> contextProvider,
      Provider<GunStore> storeProvider) {
    return new GameHistory_Factory(contextProvider, storeProvider);
  }

  public static GameHistory newInstance(Context ctx, GunStore store) {
    return new GameHistory(ctx, store);
  }
}
