/*
 * Supplies VoiceAnnouncer objects that need a Context and the SettingsStore. create() keeps both
 * providers, and get() queries context first, then settings. It hands the pair to newInstance,
 * which calls the VoiceAnnouncer constructor and returns a new instance on every call.
 */
package de.fenvizo.settings;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class VoiceAnnouncer_Factory implements Factory<VoiceAnnouncer> {
  private final Provider<Context> contextProvider;

  private final Provider<SettingsStore> settingsProvider;

  private VoiceAnnouncer_Factory(Provider<Context> contextProvider,
      Provider<SettingsStore> settingsProvider) {
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public VoiceAnnouncer get() {
    return newInstance(contextProvider.get(), settingsProvider.get());
  }

  public static VoiceAnnouncer_Factory create(Provider<Context> contextProvider,
      Provider<SettingsStore> settingsProvider) {
    return new VoiceAnnouncer_Factory(contextProvider, settingsProvider);
  }

  public static VoiceAnnouncer newInstance(Context context, SettingsStore settings) {
    return new VoiceAnnouncer(context, settings);
  }
}
