package de.fenvizo.ui;

public final class GunViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Holds the class name used as the lazy map key for the view model binding.
   */
  public static String lazyClassKeyName = "de.fenvizo.ui.GunViewModel";

  static GunViewModel keepFieldType;
}
