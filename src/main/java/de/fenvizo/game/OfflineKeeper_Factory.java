/*
 * Builds an OfflineKeeper from an OfflineMap and a LibraryStore. LibraryStore is itself built from
 * an OfflineMap, so this object reaches a map both directly and through the store. Whether those
 * are one map or two is decided by the providers passed to create, since this factory only
 * forwards what they return.
 */
package de.fenvizo.game;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OfflineKeeper_Factory implements Factory<OfflineKeeper> {
  private final Provider<OfflineMap> offlineMapProvider;

  private final Provider<LibraryStore> storeProvider;

  private OfflineKeeper_Factory(Provider<OfflineMap> offlineMapProvider,
      Provider<LibraryStore> storeProvider) {
    this.offlineMapProvider = offlineMapProvider;
    this.storeProvider = storeProvider;
  }

  @Override
  public OfflineKeeper get() {
    return newInstance(offlineMapProvider.get(), storeProvider.get());
  }

  public static OfflineKeeper_Factory create(Provider<OfflineMap> offlineMapProvider,
      Provider<LibraryStore> storeProvider) {
    return new OfflineKeeper_Factory(offlineMapProvider, storeProvider);
  }

  public static OfflineKeeper newInstance(OfflineMap offlineMap, LibraryStore store) {
    return new OfflineKeeper(offlineMap, store);
  }
}
