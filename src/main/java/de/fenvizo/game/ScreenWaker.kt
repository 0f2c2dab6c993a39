package de.fenvizo.game

import android.content.Context
import android.os.PowerManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Keeps the screen on while a game needs it, and turns it on when a game starts.
 */
@Singleton
@Suppress("DEPRECATION") // Screen wake locks are the way to reach the screen without an activity.
class ScreenWaker @Inject constructor(@ApplicationContext ctx: Context) {
    private val power = ctx.getSystemService(PowerManager::class.java)

    /**
     * Not reference counted, so one release ends any number of acquires. Null without a
     * PowerManager, and then both methods do nothing.
     */
    private val keepOn: PowerManager.WakeLock? =
        power?.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "FenviZo:game")?.apply { setReferenceCounted(false) }

    /** Keeps the screen on for a game master, and in battle royale; lets it go otherwise. */
    fun setGameOn(gameMaster: Boolean, battleRoyale: Boolean) {
        val lock = keepOn ?: return
        // Acquired without timeout: the screen stays on until a call with both false.
        if (gameMaster || battleRoyale) lock.acquire() else if (lock.isHeld) lock.release()
    }

    /** Turns the screen on for a moment. */
    fun wake() {
        // A new lock each call, released by its own timeout after 10 s; ACQUIRE_CAUSES_WAKEUP
        // turns the screen on.
        power?.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "FenviZo:wake")
            ?.acquire(WAKE_MILLIS)
    }

    private companion object {
        const val WAKE_MILLIS = 10_000L
    }
}
