/*
 * Sets up the process-wide state: the base context is wrapped with the app language before
 * anything loads resources, then MapLibre is initialised and both injected keepers are started
 * once per process.
 */
package de.fenvizo

import android.app.Application
import android.content.Context
import android.util.Log
import dagger.hilt.android.HiltAndroidApp
import de.fenvizo.game.BlasterKeeper
import de.fenvizo.game.OfflineKeeper
import de.fenvizo.settings.AppLanguage
import javax.inject.Inject
import org.maplibre.android.MapLibre

@HiltAndroidApp(Application::class)
class FenviZoApp : Hilt_FenviZoApp() {

    override fun attachBaseContext(base: Context) {
        // Wrapping here, before the application context is used, makes application-level resource
        // lookups follow the chosen language.
        super.attachBaseContext(AppLanguage.wrap(base))
    }

    @Inject lateinit var blasterKeeper: BlasterKeeper
    @Inject lateinit var offlineKeeper: OfflineKeeper

    override fun onCreate() {
        // Hilt fills the lateinit keepers during this super call, so they must not be touched
        // before it.
        super.onCreate()
        Log.i(TAG, "FenviZo 1.5.0 started")

        MapLibre.getInstance(this)

        blasterKeeper.start()
        offlineKeeper.start()
    }

    companion object {
        const val TAG = "FenviZo"
    }
}
