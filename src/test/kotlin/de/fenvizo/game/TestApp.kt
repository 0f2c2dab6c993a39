/*
 * Builds the app's object graph by hand for tests and exposes the resulting GameViewModel. The
 * properties are created in dependency order, so each one uses only properties created above it.
 * Extra players join through peer on a shared coroutine scope. close tears the graph down, and
 * until lets tests wait by running the Robolectric main looper.
 */
package de.fenvizo.game

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import de.fenvizo.client.GameClient
import de.fenvizo.gun.GameFeedback_Factory
import de.fenvizo.gun.GunRepository_Factory
import de.fenvizo.gun.GunStore_Factory
import de.fenvizo.settings.SettingsStore
import de.fenvizo.settings.VoiceAnnouncer_Factory
import de.fenvizo.shared.ProfileId
import de.fenvizo.ui.GameViewModel
import de.fenvizo.ui.GameViewModel_Factory
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.robolectric.Shadows.shadowOf

/**
 * The app's singletons joined by their `*_Factory.newInstance` (the calls Dagger's component makes;
 * the component itself is generated only once the whole app compiles), and the [GameViewModel]
 * the screens call.
 */
class TestApp : AutoCloseable {
    val context: Context = ApplicationProvider.getApplicationContext()
    val settings = SettingsStore(context)
    val store = GunStore_Factory.newInstance(context)
    val feedback = GameFeedback_Factory.newInstance(context, settings)
    val gun = GunRepository_Factory.newInstance(context, store, feedback)
    val offlineMap = OfflineMap_Factory.newInstance(context)
    val host = GameHost_Factory.newInstance(context, offlineMap)
    val library = LibraryStore_Factory.newInstance(context, store, offlineMap)
    val history = GameHistory_Factory.newInstance(context, store)
    val radio = TeamVoice_Factory.newInstance(context, feedback, settings)
    val repository = GameRepository_Factory.newInstance(
        gun, store, host, GameDiscovery_Factory.newInstance(context), WifiKeeper_Factory.newInstance(context), feedback,
        VoiceAnnouncer_Factory.newInstance(context, settings), history, LocationTracker(context), library, radio, settings,
        ScreenWaker_Factory.newInstance(context),
    )
    val game = GameViewModel_Factory.newInstance(repository, settings, library, radio)

    /**
     * SupervisorJob keeps one peer's failure from cancelling the other peers, and close cancels
     * all of them at once.
     */
    val peers = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Another phone's player, joined over loopback. */
    fun peer(name: String): GameClient =
        GameClient(ProfileId(name), name, "test", peers).also { it.connect(GameClient.urlFor(LOOPBACK)) }

    /**
     * Peers are cancelled first. Then until blocks until host.isRunning turns false, throwing
     * after ten seconds, and only after that is the blaster link forgotten.
     */
    override fun close() {
        peers.cancel()
        repository.close()
        until("server stopped") { !host.isRunning }
        gun.forgetGun()
    }

    companion object {
        const val LOOPBACK = "127.0.0.1"

        /** Runs the main looper until [done], for at most ten seconds. */
        fun until(what: String, done: () -> Boolean) {
            // The deadline uses wall-clock time, not Robolectric's looper clock, so it bounds real
            // waiting.
            val end = System.currentTimeMillis() + 10_000
            while (!done()) {
                if (System.currentTimeMillis() > end) throw AssertionError("Timed out: $what")
                // Each round advances the main looper by 20 ms so that posted main-thread work
                // runs, then sleeps 10 ms of real time so that background threads can progress.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(10)
            }
        }
    }
}
