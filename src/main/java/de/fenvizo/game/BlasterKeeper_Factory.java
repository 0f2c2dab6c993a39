/*
 * Builds a BlasterKeeper from a gun repository and a game repository. The game repository is the
 * type that GameRepository_Factory assembles from thirteen dependencies, so BlasterKeeper depends
 * on most of the other types built in this package.
 */
package de.fenvizo.game;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.fenvizo.gun.GunRepository;

public final class BlasterKeeper_Factory implements Factory<BlasterKeeper> {
  private final Provider<GunRepository> gunProvider;

  private final Provider<GameRepository> gameProvider;

  private BlasterKeeper_Factory(Provider<GunRepository> gunProvider,
      Provider<GameRepository> gameProvider) {
    this.gunProvider = gunProvider;
    this.gameProvider = gameProvider;
  }

  @Override
  public BlasterKeeper get() {
    // The gun repository is requested before the game repository. If either get() throws, no
    // BlasterKeeper is made and nothing is kept.
    return newInstance(gunProvider.get(), gameProvider.get());
  }

  public static BlasterKeeper_Factory create(Provider<GunRepository> gunProvider,
      Provider<GameRepository> gameProvider) {
    return new BlasterKeeper_Factory(gunProvider, gameProvider);
  }

  public static BlasterKeeper newInstance(GunRepository gun, GameRepository game) {
    return new BlasterKeeper(gun, game);
  }
}
