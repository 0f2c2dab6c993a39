/*
 * Builds HistoryViewModel instances from a GameHistory and a GameHost. create() stores both
 * providers, and get() queries history before host. It hands them to newInstance, which calls the
 * HistoryViewModel constructor, so every get() returns a new view model.
 */
package de.fenvizo.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.fenvizo.game.GameHistory;
import de.fenvizo.game.GameHost;

public final class HistoryViewModel_Factory implements Factory<HistoryViewModel> {
  private final Provider<GameHistory> historyProvider;

  private final Provider<GameHost> hostProvider;

  /**
   * Private, so factories are obtained only through create().
   */
  private HistoryViewModel_Factory(Provider<GameHistory> historyProvider,
      Provider<GameHost> hostProvider) {
    this.historyProvider = historyProvider;
    this.hostProvider = hostProvider;
  }

  @Override
  public HistoryViewModel get() {
    return newInstance(historyProvider.get(), hostProvider.get());
  }

  public static HistoryViewModel_Factory create(Provider<GameHistory> historyProvider,
      Provider<GameHost> hostProvider) {
    return new HistoryViewModel_Factory(historyProvider, hostProvider);
  }

  public static HistoryViewModel newInstance(GameHistory history, GameHost host) {
    return new HistoryViewModel(history, host);
  }
}
