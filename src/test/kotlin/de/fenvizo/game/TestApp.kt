package de.fenvizo.game

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import de.fenvizo.client.GameClient
import de.fenvizo.gun.GameFeedback
import de.fenvizo.gun.GunRepository
import de.fenvizo.gun.GunStore
import de.fenvizo.settings.SettingsStore
import de.fenvizo.settings.VoiceAnnouncer
import de.fenvizo.shared.ProfileId
import de.fenvizo.ui.GameViewModel
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.robolectric.Shadows.shadowOf

/**
 * The app's singletons joined as their `*_Factory.java` files join them (the Dagger component is
 * generated only once the whole app compiles), and the [GameViewModel] the screens call.
 */
class TestApp : AutoCloseable {
    val context: Context = ApplicationProvider.getApplicationContext()
    val settings = SettingsStore(context)
    val store = GunStore(context)
    val feedback = GameFeedback(context, settings)
    val gun = GunRepository(context, store, feedback)
    val offlineMap = OfflineMap(context)
    val host = GameHost(context, offlineMap)
    val library = LibraryStore(context, store, offlineMap)
    val history = GameHistory(context, store)
    val radio = TeamVoice(context, feedback, settings)
    val repository = GameRepository(
        gun, store, host, GameDiscovery(context), WifiKeeper(context), feedback, VoiceAnnouncer(context, settings),
        history, LocationTracker(context), library, radio, settings, ScreenWaker(context),
    )
    val game = GameViewModel(repository, settings, library, radio)

    val peers = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Another phone's player, joined over loopback. */
    fun peer(name: String): GameClient =
        GameClient(ProfileId(name), name, "test", peers).also { it.connect(GameClient.urlFor(LOOPBACK)) }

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
            val end = System.currentTimeMillis() + 10_000
            while (!done()) {
                if (System.currentTimeMillis() > end) throw AssertionError("Timed out: $what")
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(10)
            }
        }
    }
}
