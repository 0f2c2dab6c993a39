/*
 * Assembles a GameRepository from thirteen dependencies. Seven of them (GameHost, GameDiscovery,
 * WifiKeeper, GameHistory, LibraryStore, TeamVoice, ScreenWaker) are types built by other
 * factories in this package, and the rest are gun, settings and feedback types from other
 * packages. create stores one provider per dependency, get() pulls a value from each, and
 * newInstance calls the constructor. To add or remove a dependency, change the field list, the
 * constructor, create, get and newInstance together, keeping one order throughout.
 */
package de.fenvizo.game;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.fenvizo.gun.GameFeedback;
import de.fenvizo.gun.GunRepository;
import de.fenvizo.gun.GunStore;
import de.fenvizo.settings.SettingsStore;
import de.fenvizo.settings.VoiceAnnouncer;

public final class GameRepository_Factory implements Factory<GameRepository> {
  private final Provider<GunRepository> gunProvider;

  private final Provider<GunStore> storeProvider;

  private final Provider<GameHost> hostProvider;

  private final Provider<GameDiscovery> discoveryProvider;

  private final Provider<WifiKeeper> wifiProvider;

  private final Provider<GameFeedback> feedbackProvider;

  private final Provider<VoiceAnnouncer> voiceProvider;

  private final Provider<GameHistory> historyProvider;

  private final Provider<LocationTracker> locationProvider;

  /**
   * This field is named for fields but holds the LibraryStore provider, and the same mismatch runs
   * through the constructor and create.
   */
  private final Provider<LibraryStore> fieldsProvider;

  /**
   * This field is named for radio but holds the TeamVoice provider.
   */
  private final Provider<TeamVoice> radioProvider;

  private final Provider<SettingsStore> settingsProvider;

  private final Provider<ScreenWaker> screenProvider;

  /**
   * The constructor is private so that instances come only from create. It only stores references
   * and does no other work.
   */
  private GameRepository_Factory(Provider<GunRepository> gunProvider,
      Provider<GunStore> storeProvider, Provider<GameHost> hostProvider,
      Provider<GameDiscovery> discoveryProvider, Provider<WifiKeeper> wifiProvider,
      Provider<GameFeedback> feedbackProvider, Provider<VoiceAnnouncer> voiceProvider,
      Provider<GameHistory> historyProvider, Provider<LocationTracker> locationProvider,
      Provider<LibraryStore> fieldsProvider, Provider<TeamVoice> radioProvider,
      Provider<SettingsStore> settingsProvider, Provider<ScreenWaker> screenProvider) {
    this.gunProvider = gunProvider;
    this.storeProvider = storeProvider;
    this.hostProvider = hostProvider;
    this.discoveryProvider = discoveryProvider;
    this.wifiProvider = wifiProvider;
    this.feedbackProvider = feedbackProvider;
    this.voiceProvider = voiceProvider;
    this.historyProvider = historyProvider;
    this.locationProvider = locationProvider;
    this.fieldsProvider = fieldsProvider;
    this.radioProvider = radioProvider;
    this.settingsProvider = settingsProvider;
    this.screenProvider = screenProvider;
  }

  @Override
  public GameRepository get() {
    // Each provider is asked once per call, from gun to screen, in this order. An exception from
    // any of them stops the rest from being asked, and no repository is built. Each successful
    // call yields a new GameRepository, since nothing is cached here.
    return newInstance(gunProvider.get(), storeProvider.get(), hostProvider.get(),
        discoveryProvider.get(), wifiProvider.get(), feedbackProvider.get(), voiceProvider.get(),
        historyProvider.get(), locationProvider.get(), fieldsProvider.get(), radioProvider.get(),
        settingsProvider.get(), screenProvider.get());
  }

  /**
   * All thirteen parameter types differ, so passing a provider in the wrong slot fails to compile
   * rather than miswiring the repository.
   */
  public static GameRepository_Factory create(Provider<GunRepository> gunProvider,
      Provider<GunStore> storeProvider, Provider<GameHost> hostProvider,
      Provider<GameDiscovery> discoveryProvider, Provider<WifiKeeper> wifiProvider,
      Provider<GameFeedback> feedbackProvider, Provider<VoiceAnnouncer> voiceProvider,
      Provider<GameHistory> historyProvider, Provider<LocationTracker> locationProvider,
      Provider<LibraryStore> fieldsProvider, Provider<TeamVoice> radioProvider,
      Provider<SettingsStore> settingsProvider, Provider<ScreenWaker> screenProvider) {
    return new GameRepository_Factory(gunProvider, storeProvider, hostProvider, discoveryProvider, wifiProvider, feedbackProvider, voiceProvider, historyProvider, locationProvider, fieldsProvider, radioProvider, settingsProvider, screenProvider);
  }

  /**
   * The parameter named fields takes the LibraryStore; its name differs from its type, so check by
   * position when editing.
   */
  public static GameRepository newInstance(GunRepository gun, GunStore store, GameHost host,
      GameDiscovery discovery, WifiKeeper wifi, GameFeedback feedback, VoiceAnnouncer voice,
      GameHistory history, LocationTracker location, LibraryStore fields, TeamVoice radio,
      SettingsStore settings, ScreenWaker screen) {
    return new GameRepository(gun, store, host, discovery, wifi, feedback, voice, history, location, fields, radio, settings, screen);
  }
}
