/*
 * Registers FieldsViewModel with Hilt through two Dagger modules. BindsModule binds it into the
 * HiltViewModelMap ViewModel map under its class key, and KeyModule puts the same class key into
 * the matching key set.
 */
package de.fenvizo.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class FieldsViewModel_HiltModules {
  private FieldsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(FieldsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(FieldsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(FieldsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the key counts; true merely fills the entry.
      return true;
    }
  }
}
