/*
 * Keeps the blaster running while the process is at least STARTED or the user has joined a running
 * game, and pauses it only after a five-minute idle spell otherwise. start combines the lifecycle
 * state flow with the game state into one keep-alive flag and drops repeated values. On each
 * change it cancels any pending pause timer, then either resumes at once or arms a new timer. Each
 * further call to start adds another collector to the same scope.
 */
package de.fenvizo.game

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import de.fenvizo.gun.GunRepository
import de.fenvizo.shared.Phase
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

@Singleton
class BlasterKeeper @Inject constructor(
    private val gun: GunRepository,
    private val game: GameRepository,
) {
    /**
     * Main.immediate keeps every read and write of idleTimer on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var idleTimer: Job? = null

    fun start() {
        val foreground = ProcessLifecycleOwner.get().lifecycle.currentStateFlow
            .map { it.isAtLeast(Lifecycle.State.STARTED) }
        val playing = game.state.map { it.joined && it.phase == Phase.RUNNING }
        scope.launch {
            // Going to the background mid-game keeps this true, so no timer starts until the game
            // stops running.
            combine(foreground, playing) { inForeground, inGame -> inForeground || inGame }
                .distinctUntilChanged()
                .collect { keepAlive ->
                    idleTimer?.cancel()
                    // The timer was cancelled just above, so coming back within the five minutes
                    // skips the pause entirely.
                    if (keepAlive) {
                        gun.resume()
                    } else {
                        // Pause the blaster only after it has stayed unneeded for the idle period.
                        idleTimer = launch {
                            delay(IDLE)
                            Log.i(TAG, "App in the background and no game running; letting the blaster sleep")
                            gun.pause()
                        }
                    }
                }
        }
    }

    private companion object {
        const val TAG = "FenviZo.Keeper"
        val IDLE = 5.minutes
    }
}
