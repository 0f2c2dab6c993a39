/*
 * Sets MainActivity's settingsStore and games fields from two providers. create wraps the
 * providers; injectMembers calls get() on each, the settings store first, and hands the results to
 * the static inject methods. Those methods write the fields directly, so the fields cannot be
 * private.
 */
package de.fenvizo;

import dagger.MembersInjector;
import dagger.internal.Provider;

import de.fenvizo.game.GameRepository;
import de.fenvizo.settings.SettingsStore;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<SettingsStore> settingsStoreProvider;

  private final Provider<GameRepository> gamesProvider;

  private MainActivity_MembersInjector(Provider<SettingsStore> settingsStoreProvider,
      Provider<GameRepository> gamesProvider) {
    this.settingsStoreProvider = settingsStoreProvider;
    this.gamesProvider = gamesProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {
    injectSettingsStore(instance, settingsStoreProvider.get());
    injectGames(instance, gamesProvider.get());
  }

  public static MembersInjector<MainActivity> create(
      Provider<SettingsStore> settingsStoreProvider, Provider<GameRepository> gamesProvider) {
    return new MainActivity_MembersInjector(settingsStoreProvider, gamesProvider);
  }

  public static void injectSettingsStore(MainActivity instance, SettingsStore settingsStore) {
    instance.settingsStore = settingsStore;
  }

  /**
   * Nothing is checked here; whatever the provider returns, null included, is stored as-is.
   */
  public static void injectGames(MainActivity instance, GameRepository games) {
    instance.games = games;
  }
}
