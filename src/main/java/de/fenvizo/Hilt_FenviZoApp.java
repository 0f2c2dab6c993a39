/*
 * Gives the application a single dependency container, built the first time anything asks for it
 * and given the application itself as its context. It fills the app's injected fields once, at
 * process start. Other code reaches that container through componentManager() or
 * generatedComponent(). The injector cast holds only because the running subclass is FenviZoApp.
 */
package de.fenvizo;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of FenviZoApp, written as Hilt's processor would generate it: owns the SingletonC
 * component (built lazily through ApplicationComponentManager) and injects FenviZoApp in onCreate
 * before super.onCreate().
 */
public abstract class Hilt_FenviZoApp extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerFenviZoApp_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_FenviZoApp.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    // Injecting first means any onCreate override that calls super already finds its fields set.
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    // The flag turns a second call into a no-op, so fields are never injected twice.
    if (!injected) {
      injected = true;
      ((FenviZoApp_GeneratedInjector) generatedComponent()).injectFenviZoApp(UnsafeCasts.<FenviZoApp>unsafeCast(this));
    }
  }
}
