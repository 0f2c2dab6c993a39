package de.fenvizo.ui;

public final class FieldsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Holds the class name used as the lazy map key for the marker binding.
   */
  public static String lazyClassKeyName = "de.fenvizo.ui.FieldsViewModel";

  static FieldsViewModel keepFieldType;
}
