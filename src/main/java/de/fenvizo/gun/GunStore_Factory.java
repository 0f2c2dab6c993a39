/*
 * Supplies GunStore objects built from a Context. create() keeps the Context provider, and every
 * get() reads it and returns a new GunStore made by newInstance.
 */
package de.fenvizo.gun;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GunStore_Factory implements Factory<GunStore> {
  private final Provider<Context> contextProvider;

  private GunStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public GunStore get() {
    return newInstance(contextProvider.get());
  }

  public static GunStore_Factory create(Provider<Context> contextProvider) {
    return new GunStore_Factory(contextProvider);
  }

  public static GunStore newInstance(Context context) {
    return new GunStore(context);
  }
}
