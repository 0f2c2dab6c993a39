/*
 * Fills FenviZoApp's two keeper fields. create stores the providers; injectMembers takes one
 * instance from each and assigns it through the static helpers, which can also be called directly
 * with ready instances. Each injectMembers call asks the providers again, so whether repeated
 * calls share instances depends on how the providers are scoped.
 */
package de.fenvizo;

import dagger.MembersInjector;
import dagger.internal.Provider;

import de.fenvizo.game.BlasterKeeper;
import de.fenvizo.game.OfflineKeeper;

/**
 * Injects BlasterKeeper and OfflineKeeper into fields of FenviZoApp; both are assigned directly,
 * so those fields must stay non-private.
 */
public final class FenviZoApp_MembersInjector implements MembersInjector<FenviZoApp> {
  private final Provider<BlasterKeeper> blasterKeeperProvider;

  private final Provider<OfflineKeeper> offlineKeeperProvider;

  /**
   * Private, so instances come only from create.
   */
  private FenviZoApp_MembersInjector(Provider<BlasterKeeper> blasterKeeperProvider,
      Provider<OfflineKeeper> offlineKeeperProvider) {
    this.blasterKeeperProvider = blasterKeeperProvider;
    this.offlineKeeperProvider = offlineKeeperProvider;
  }

  @Override
  public void injectMembers(FenviZoApp instance) {
    // The blaster keeper is assigned before the offline keeper.
    injectBlasterKeeper(instance, blasterKeeperProvider.get());
    injectOfflineKeeper(instance, offlineKeeperProvider.get());
  }

  public static MembersInjector<FenviZoApp> create(
      Provider<BlasterKeeper> blasterKeeperProvider,
      Provider<OfflineKeeper> offlineKeeperProvider) {
    return new FenviZoApp_MembersInjector(blasterKeeperProvider, offlineKeeperProvider);
  }

  public static void injectBlasterKeeper(FenviZoApp instance, BlasterKeeper blasterKeeper) {
    instance.blasterKeeper = blasterKeeper;
  }

  public static void injectOfflineKeeper(FenviZoApp instance, OfflineKeeper offlineKeeper) {
    instance.offlineKeeper = offlineKeeper;
  }
}
