/*
 * Injects GunConnectionService once through a single ServiceComponentManager, which is built
 * lazily on first request and shared by componentManager() and generatedComponent().
 */
package de.fenvizo.gun;

import android.app.Service;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of GunConnectionService, written as Hilt's processor would generate it for a Service:
 * injects through the ServiceComponent in onCreate before super.onCreate().
 */
public abstract class Hilt_GunConnectionService extends Service implements GeneratedComponentManagerHolder {
  /**
   * Volatile so the double-checked read at the top of componentManager() sees a fully built
   * manager from any thread.
   */
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  /**
   * Guards against a second injection if inject() runs again, from a subclass or a repeated
   * onCreate().
   */
  private boolean injected = false;

  @CallSuper
  @Override
  public void onCreate() {
    inject();
    super.onCreate();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  /**
   * Subclasses may override this to supply their own manager; it runs at most once, under the
   * lock.
   */
  protected ServiceComponentManager createComponentManager() {
    return new ServiceComponentManager(this);
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      ((GunConnectionService_GeneratedInjector) this.generatedComponent()).injectGunConnectionService(UnsafeCasts.<GunConnectionService>unsafeCast(this));
    }
  }
}
