package de.fenvizo.ui;

public final class HistoryViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Holds the class name used as the lazy map key for the view model binding.
   */
  public static String lazyClassKeyName = "de.fenvizo.ui.HistoryViewModel";

  static HistoryViewModel keepFieldType;
}
