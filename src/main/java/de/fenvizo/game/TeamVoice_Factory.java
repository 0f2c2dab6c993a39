/*
 * Builds a TeamVoice from a Context, a GameFeedback and a SettingsStore. GameRepository also takes
 * GameFeedback and SettingsStore directly, alongside the TeamVoice built here. Both objects
 * therefore hold the same feedback and settings objects only when their providers return the same
 * instances.
 */
package de.fenvizo.game;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.fenvizo.gun.GameFeedback;
import de.fenvizo.settings.SettingsStore;

public final class TeamVoice_Factory implements Factory<TeamVoice> {
  private final Provider<Context> contextProvider;

  private final Provider<GameFeedback> feedbackProvider;

  private final Provider<SettingsStore> settingsProvider;

  private TeamVoice_Factory(Provider<Context> contextProvider,
      Provider<GameFeedback> feedbackProvider, Provider<SettingsStore> settingsProvider) {
    this.contextProvider = contextProvider;
    this.feedbackProvider = feedbackProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public TeamVoice get() {
    // The providers are asked left to right: context, then feedback, then settings. Each call
    // builds a new TeamVoice.
    return newInstance(contextProvider.get(), feedbackProvider.get(), settingsProvider.get());
  }

  public static TeamVoice_Factory create(Provider<Context> contextProvider,
      Provider<GameFeedback> feedbackProvider, Provider<SettingsStore> settingsProvider) {
    return new TeamVoice_Factory(contextProvider, feedbackProvider, settingsProvider);
  }

  public static TeamVoice newInstance(Context ctx, GameFeedback feedback, SettingsStore settings) {
    return new TeamVoice(ctx, feedback, settings);
  }
}
