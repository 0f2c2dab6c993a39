/*
 * Builds GunViewModel instances from five dependencies: GunRepository, GunScanner, GunStore,
 * LibraryStore and VoiceAnnouncer. create() stores one provider for each, and get() queries them
 * in that order, left to right. The results go to newInstance, which invokes the GunViewModel
 * constructor. Each get() therefore yields a new view model, while whether the dependencies
 * themselves are shared is left to their own providers.
 */
package de.fenvizo.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.fenvizo.game.LibraryStore;
import de.fenvizo.gun.GunRepository;
import de.fenvizo.gun.GunScanner;
import de.fenvizo.gun.GunStore;
import de.fenvizo.settings.VoiceAnnouncer;

public final class GunViewModel_Factory implements Factory<GunViewModel> {
  private final Provider<GunRepository> repositoryProvider;

  private final Provider<GunScanner> scannerProvider;

  private final Provider<GunStore> storeProvider;

  private final Provider<LibraryStore> libraryProvider;

  private final Provider<VoiceAnnouncer> voiceProvider;

  /**
   * Private, so factories come only from create(); nothing is queried here, only stored.
   */
  private GunViewModel_Factory(Provider<GunRepository> repositoryProvider,
      Provider<GunScanner> scannerProvider, Provider<GunStore> storeProvider,
      Provider<LibraryStore> libraryProvider, Provider<VoiceAnnouncer> voiceProvider) {
    this.repositoryProvider = repositoryProvider;
    this.scannerProvider = scannerProvider;
    this.storeProvider = storeProvider;
    this.libraryProvider = libraryProvider;
    this.voiceProvider = voiceProvider;
  }

  @Override
  public GunViewModel get() {
    return newInstance(repositoryProvider.get(), scannerProvider.get(), storeProvider.get(), libraryProvider.get(), voiceProvider.get());
  }

  public static GunViewModel_Factory create(Provider<GunRepository> repositoryProvider,
      Provider<GunScanner> scannerProvider, Provider<GunStore> storeProvider,
      Provider<LibraryStore> libraryProvider, Provider<VoiceAnnouncer> voiceProvider) {
    return new GunViewModel_Factory(repositoryProvider, scannerProvider, storeProvider, libraryProvider, voiceProvider);
  }

  /**
   * The call is positional, so the arguments must stay in constructor order.
   */
  public static GunViewModel newInstance(GunRepository repository, GunScanner scanner,
      GunStore store, LibraryStore library, VoiceAnnouncer voice) {
    return new GunViewModel(repository, scanner, store, library, voice);
  }
}
