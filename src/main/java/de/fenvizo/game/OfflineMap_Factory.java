/*
 * Builds an OfflineMap from a Context alone. GameHost, LibraryStore and OfflineKeeper each take an
 * OfflineMap, and every get() here constructs a new one.
 */
package de.fenvizo.game;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OfflineMap_Factory implements Factory<OfflineMap> {
  private final Provider<Context> contextProvider;

  private OfflineMap_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public OfflineMap get() {
    return newInstance(contextProvider.get());
  }

  public static OfflineMap_Factory create(Provider<Context> contextProvider) {
    return new OfflineMap_Factory(contextProvider);
  }

  public static OfflineMap newInstance(Context ctx) {
    return new OfflineMap(ctx);
  }
}
