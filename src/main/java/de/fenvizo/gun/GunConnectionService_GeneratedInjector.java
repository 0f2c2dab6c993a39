/*
 * Declares the one hook through which a GunConnectionService receives its injected members.
 */
package de.fenvizo.gun;

public interface GunConnectionService_GeneratedInjector {
  void injectGunConnectionService(GunConnectionService gunConnectionService);
}
