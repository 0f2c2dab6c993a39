/*
 * Creates GunRepository instances from a Context, a GunStore and a GameFeedback. The factory is
 * made only through create(). Each get() asks the three providers in argument order (context,
 * store, feedback) and passes their values to newInstance, which constructs a new GunRepository
 * every time, so nothing here caches the result.
 */
package de.fenvizo.gun;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GunRepository_Factory implements Factory<GunRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<GunStore> storeProvider;

  private final Provider<GameFeedback> feedbackProvider;

  private GunRepository_Factory(Provider<Context> contextProvider, Provider<GunStore> storeProvider,
      Provider<GameFeedback> feedbackProvider) {
    this.contextProvider = contextProvider;
    this.storeProvider = storeProvider;
    this.feedbackProvider = feedbackProvider;
  }

  @Override
  public GunRepository get() {
    return newInstance(contextProvider.get(), storeProvider.get(), feedbackProvider.get());
  }

  public static GunRepository_Factory create(Provider<Context> contextProvider,
      Provider<GunStore> storeProvider, Provider<GameFeedback> feedbackProvider) {
    return new GunRepository_Factory(contextProvider, storeProvider, feedbackProvider);
  }

  /**
   * Usable without providers when the three dependencies are already at hand.
   */
  public static GunRepository newInstance(Context context, GunStore store, GameFeedback feedback) {
    return new GunRepository(context, store, feedback);
  }
}
