/*
 * Builds a GameHost from a Context and an OfflineMap. LibraryStore and OfflineKeeper also take an
 * OfflineMap, so whether they share one map with GameHost depends on the provider passed to
 * create.
 */
package de.fenvizo.game;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GameHost_Factory implements Factory<GameHost> {
  private final Provider<Context> contextProvider;

  private final Provider<OfflineMap> offlineMapProvider;

  private GameHost_Factory(Provider<Context> contextProvider,
      Provider<OfflineMap> offlineMapProvider) {
    this.contextProvider = contextProvider;
    this.offlineMapProvider = offlineMapProvider;
  }

  @Override
  public GameHost get() {
    // The context is requested before the offline map, because Java evaluates arguments left to
    // right.
    return newInstance(contextProvider.get(), offlineMapProvider.get());
  }

  public static GameHost_Factory create(Provider<Context> contextProvider,
      Provider<OfflineMap> offlineMapProvider) {
    return new GameHost_Factory(contextProvider, offlineMapProvider);
  }

  public static GameHost newInstance(Context ctx, OfflineMap offlineMap) {
    return new GameHost(ctx, offlineMap);
  }
}
