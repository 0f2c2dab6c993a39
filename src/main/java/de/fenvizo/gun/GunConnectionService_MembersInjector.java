/*
 * Fills the gun and game fields of an already constructed GunConnectionService. create() wraps two
 * providers, and injectMembers takes one value from each and hands them to the static injectors.
 * The injectors write the fields directly, so those fields must stay visible to this package.
 */
package de.fenvizo.gun;

import dagger.MembersInjector;
import dagger.internal.Provider;

import de.fenvizo.game.GameRepository;

public final class GunConnectionService_MembersInjector implements MembersInjector<GunConnectionService> {
  private final Provider<GunRepository> gunProvider;

  private final Provider<GameRepository> gameProvider;

  private GunConnectionService_MembersInjector(Provider<GunRepository> gunProvider,
      Provider<GameRepository> gameProvider) {
    this.gunProvider = gunProvider;
    this.gameProvider = gameProvider;
  }

  @Override
  public void injectMembers(GunConnectionService instance) {
    // gun is assigned before game, and each call queries both providers again.
    injectGun(instance, gunProvider.get());
    injectGame(instance, gameProvider.get());
  }

  public static MembersInjector<GunConnectionService> create(
      Provider<GunRepository> gunProvider, Provider<GameRepository> gameProvider) {
    return new GunConnectionService_MembersInjector(gunProvider, gameProvider);
  }

  public static void injectGun(GunConnectionService instance, GunRepository gun) {
    instance.gun = gun;
  }

  public static void injectGame(GunConnectionService instance, GameRepository game) {
    instance.game = game;
  }
}
