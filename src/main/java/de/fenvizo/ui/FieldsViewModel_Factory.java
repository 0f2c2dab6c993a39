/*
 * Builds FieldsViewModel instances from four dependencies: a LibraryStore, an OfflineMap, an
 * OfflineKeeper and a GameRepository. create() keeps one provider per dependency, and get()
 * resolves them in that fixed order. newInstance then passes the values by position to the
 * FieldsViewModel constructor.
 */
package de.fenvizo.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.fenvizo.game.GameRepository;
import de.fenvizo.game.LibraryStore;
import de.fenvizo.game.OfflineKeeper;
import de.fenvizo.game.OfflineMap;

public final class FieldsViewModel_Factory implements Factory<FieldsViewModel> {
  private final Provider<LibraryStore> storeProvider;

  private final Provider<OfflineMap> offlineMapProvider;

  private final Provider<OfflineKeeper> keeperProvider;

  private final Provider<GameRepository> repositoryProvider;

  /**
   * Parameter order here, in create() and in newInstance follows the FieldsViewModel constructor,
   * and get() resolves the providers in that same order.
   */
  private FieldsViewModel_Factory(Provider<LibraryStore> storeProvider,
      Provider<OfflineMap> offlineMapProvider, Provider<OfflineKeeper> keeperProvider,
      Provider<GameRepository> repositoryProvider) {
    this.storeProvider = storeProvider;
    this.offlineMapProvider = offlineMapProvider;
    this.keeperProvider = keeperProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public FieldsViewModel get() {
    // Java evaluates these arguments left to right, so the store provider is always asked first; a
    // new view model results from every call.
    return newInstance(storeProvider.get(), offlineMapProvider.get(), keeperProvider.get(), repositoryProvider.get());
  }

  public static FieldsViewModel_Factory create(Provider<LibraryStore> storeProvider,
      Provider<OfflineMap> offlineMapProvider, Provider<OfflineKeeper> keeperProvider,
      Provider<GameRepository> repositoryProvider) {
    return new FieldsViewModel_Factory(storeProvider, offlineMapProvider, keeperProvider, repositoryProvider);
  }

  /**
   * Lets code that already holds the four dependencies build the view model without going through
   * providers.
   */
  public static FieldsViewModel newInstance(LibraryStore store, OfflineMap offlineMap,
      OfflineKeeper keeper, GameRepository repository) {
    return new FieldsViewModel(store, offlineMap, keeper, repository);
  }
}
