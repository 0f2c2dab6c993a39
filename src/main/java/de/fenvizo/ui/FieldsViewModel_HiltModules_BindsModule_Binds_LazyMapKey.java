package de.fenvizo.ui;

public final class FieldsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Holds the class name used as the lazy map key, so the key stays readable without loading the
   * class.
   */
  public static String lazyClassKeyName = "de.fenvizo.ui.FieldsViewModel";

  static FieldsViewModel keepFieldType;
}
