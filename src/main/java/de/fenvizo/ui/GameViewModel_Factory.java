/*
 * Builds GameViewModel instances from a GameRepository, a SettingsStore, a LibraryStore and a
 * TeamVoice. create() keeps one provider for each, and get() resolves them in that order. It
 * passes the values to newInstance, which calls the GameViewModel constructor and so returns a new
 * object on every call.
 */
package de.fenvizo.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.fenvizo.game.GameRepository;
import de.fenvizo.game.LibraryStore;
import de.fenvizo.game.TeamVoice;
import de.fenvizo.settings.SettingsStore;

public final class GameViewModel_Factory implements Factory<GameViewModel> {
  private final Provider<GameRepository> repositoryProvider;

  private final Provider<SettingsStore> settingsProvider;

  private final Provider<LibraryStore> libraryProvider;

  private final Provider<TeamVoice> voiceProvider;

  /**
   * Private, so factories come only from create(); providers are stored here and not queried until
   * get().
   */
  private GameViewModel_Factory(Provider<GameRepository> repositoryProvider,
      Provider<SettingsStore> settingsProvider, Provider<LibraryStore> libraryProvider,
      Provider<TeamVoice> voiceProvider) {
    this.repositoryProvider = repositoryProvider;
    this.settingsProvider = settingsProvider;
    this.libraryProvider = libraryProvider;
    this.voiceProvider = voiceProvider;
  }

  @Override
  public GameViewModel get() {
    return newInstance(repositoryProvider.get(), settingsProvider.get(), libraryProvider.get(), voiceProvider.get());
  }

  public static GameViewModel_Factory create(Provider<GameRepository> repositoryProvider,
      Provider<SettingsStore> settingsProvider, Provider<LibraryStore> libraryProvider,
      Provider<TeamVoice> voiceProvider) {
    return new GameViewModel_Factory(repositoryProvider, settingsProvider, libraryProvider, voiceProvider);
  }

  /**
   * Lets code that already holds the four dependencies build the view model without providers;
   * arguments go to the constructor by position.
   */
  public static GameViewModel newInstance(GameRepository repository, SettingsStore settings,
      LibraryStore library, TeamVoice voice) {
    return new GameViewModel(repository, settings, library, voice);
  }
}
