/*
 * Builds a LibraryStore from a Context, a GunStore and an OfflineMap. It shares input types with
 * nearby types: GameHistory also takes a GunStore, and GameHost and OfflineKeeper also take an
 * OfflineMap. The LibraryStore built here is in turn taken by OfflineKeeper and GameRepository, so
 * this factory sits between the map and those two.
 */
package de.fenvizo.game;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.fenvizo.gun.GunStore;

public final class LibraryStore_Factory implements Factory<LibraryStore> {
  private final Provider<Context> contextProvider;

  private final Provider<GunStore> gunStoreProvider;

  private final Provider<OfflineMap> offlineMapProvider;

  private LibraryStore_Factory(Provider<Context> contextProvider,
      Provider<GunStore> gunStoreProvider, Provider<OfflineMap> offlineMapProvider) {
    this.contextProvider = contextProvider;
    this.gunStoreProvider = gunStoreProvider;
    this.offlineMapProvider = offlineMapProvider;
  }

  @Override
  public LibraryStore get() {
    // The dependencies are requested in this order: context, then gun store, then offline map. A
    // failure in an earlier call skips the later ones.
    return newInstance(contextProvider.get(), gunStoreProvider.get(), offlineMapProvider.get());
  }

  public static LibraryStore_Factory create(Provider<Context> contextProvider,
      Provider<GunStore> gunStoreProvider, Provider<OfflineMap> offlineMapProvider) {
    return new LibraryStore_Factory(contextProvider, gunStoreProvider, offlineMapProvider);
  }

  public static LibraryStore newInstance(Context ctx, GunStore gunStore, OfflineMap offlineMap) {
    return new LibraryStore(ctx, gunStore, offlineMap);
  }
}
