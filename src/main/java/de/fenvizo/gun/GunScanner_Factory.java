/*
 * Supplies GunScanner objects built from a Context. create() stores the Context provider, and each
 * get() reads it once and constructs a new GunScanner through newInstance.
 */
package de.fenvizo.gun;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GunScanner_Factory implements Factory<GunScanner> {
  private final Provider<Context> contextProvider;

  private GunScanner_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public GunScanner get() {
    return newInstance(contextProvider.get());
  }

  public static GunScanner_Factory create(Provider<Context> contextProvider) {
    return new GunScanner_Factory(contextProvider);
  }

  public static GunScanner newInstance(Context context) {
    return new GunScanner(context);
  }
}
