/*
 * Registers HistoryViewModel with Hilt through two Dagger modules. BindsModule binds it into the
 * HiltViewModelMap ViewModel map under its class key, and KeyModule adds the same class key to the
 * matching key set.
 */
package de.fenvizo.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class HistoryViewModel_HiltModules {
  private HistoryViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(HistoryViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(HistoryViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(HistoryViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value is a marker only; the class key carries the registration.
      return true;
    }
  }
}
