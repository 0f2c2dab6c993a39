/*
 * Single-method contract for injecting MainActivity; ActivityC implements it.
 */
package de.fenvizo;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
