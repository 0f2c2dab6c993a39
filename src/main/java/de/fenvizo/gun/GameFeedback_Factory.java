/*
 * Builds GameFeedback objects for Dagger from a Context and a SettingsStore. create() wraps the
 * two providers, and each get() takes one value from each provider and passes them to newInstance,
 * which calls the GameFeedback constructor.
 */
package de.fenvizo.gun;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.fenvizo.settings.SettingsStore;

public final class GameFeedback_Factory implements Factory<GameFeedback> {
  private final Provider<Context> contextProvider;

  private final Provider<SettingsStore> settingsProvider;

  /**
   * Private, so a factory can only be obtained through create(); the providers are stored here and
   * first queried in get().
   */
  private GameFeedback_Factory(Provider<Context> contextProvider,
      Provider<SettingsStore> settingsProvider) {
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public GameFeedback get() {
    return newInstance(contextProvider.get(), settingsProvider.get());
  }

  public static GameFeedback_Factory create(Provider<Context> contextProvider,
      Provider<SettingsStore> settingsProvider) {
    return new GameFeedback_Factory(contextProvider, settingsProvider);
  }

  public static GameFeedback newInstance(Context context, SettingsStore settings) {
    return new GameFeedback(context, settings);
  }
}
