package de.fenvizo.ui;

import dagger.internal.Factory;

/**
 * Supplies the constant true marker for FieldsViewModel; it has no state.
 */
public final class FieldsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static FieldsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // One shared instance is held in a lazily initialised holder class.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return FieldsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final FieldsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new FieldsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
