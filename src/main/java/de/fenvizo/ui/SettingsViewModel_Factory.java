/*
 * Builds SettingsViewModel instances from a SettingsStore, a VoiceAnnouncer and a GameFeedback.
 * create() stores the three providers, and get() queries them in that order. It passes the results
 * to newInstance, which calls the SettingsViewModel constructor and returns a new view model on
 * each call.
 */
package de.fenvizo.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.fenvizo.gun.GameFeedback;
import de.fenvizo.settings.SettingsStore;
import de.fenvizo.settings.VoiceAnnouncer;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<SettingsStore> storeProvider;

  private final Provider<VoiceAnnouncer> voiceProvider;

  private final Provider<GameFeedback> feedbackProvider;

  /**
   * Private, so factories are made only by create(); the providers are stored here and first
   * queried in get().
   */
  private SettingsViewModel_Factory(Provider<SettingsStore> storeProvider,
      Provider<VoiceAnnouncer> voiceProvider, Provider<GameFeedback> feedbackProvider) {
    this.storeProvider = storeProvider;
    this.voiceProvider = voiceProvider;
    this.feedbackProvider = feedbackProvider;
  }

  @Override
  public SettingsViewModel get() {
    return newInstance(storeProvider.get(), voiceProvider.get(), feedbackProvider.get());
  }

  public static SettingsViewModel_Factory create(Provider<SettingsStore> storeProvider,
      Provider<VoiceAnnouncer> voiceProvider, Provider<GameFeedback> feedbackProvider) {
    return new SettingsViewModel_Factory(storeProvider, voiceProvider, feedbackProvider);
  }

  /**
   * Lets code that already holds the three dependencies build the view model directly, passing
   * them by position.
   */
  public static SettingsViewModel newInstance(SettingsStore store, VoiceAnnouncer voice,
      GameFeedback feedback) {
    return new SettingsViewModel(store, voice, feedback);
  }
}
