/*
 * Single-method contract for injecting FenviZoApp; SingletonC implements it.
 */
package de.fenvizo;

public interface FenviZoApp_GeneratedInjector {
  void injectFenviZoApp(FenviZoApp fenviZoApp);
}
