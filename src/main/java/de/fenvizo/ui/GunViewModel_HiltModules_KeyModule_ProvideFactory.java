package de.fenvizo.ui;

import dagger.internal.Factory;

/**
 * Supplies the constant true marker for GunViewModel; it is stateless and shared.
 */
public final class GunViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static GunViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Lazy holder idiom: the single instance is created on first use.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return GunViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final GunViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GunViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
