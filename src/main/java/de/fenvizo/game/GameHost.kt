package de.fenvizo.game

import android.content.Context
import android.util.Log

import dagger.hilt.android.qualifiers.ApplicationContext

import de.fenvizo.server.GameServer
import de.fenvizo.server.JsonFileAdminStore
import de.fenvizo.server.JsonFileHostStatsStore
import de.fenvizo.server.FenviZoServer
import de.fenvizo.server.start
import de.fenvizo.shared.ProfileId

import io.ktor.server.engine.EmbeddedServer

import java.io.File
import java.util.UUID

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Runs the local game server on this phone: creates a brand-new game on every
 * [start] and tears it down on [stop].
 */
@Singleton
class GameHost @Inject constructor(
    @ApplicationContext context: Context,
    private val offlineMap: OfflineMap,
) {
    val hostStats = JsonFileHostStatsStore(File(context.filesDir, "host-stats.json")) {
        Log.w(TAG, it)
    }

    private val admins = JsonFileAdminStore(File(context.filesDir, "admins.json")) {
        Log.w(TAG, it)
    }

    private var engine: EmbeddedServer<*, *>? = null

    /** True while a game is being hosted. */
    val isRunning: Boolean get() = engine != null

    /** Starts a fresh game on [port] and returns its [GameServer.gameId]. */
    @Synchronized
    fun start(host: ProfileId, port: Int): String {
        // Stopping first means a second start never leaves the previous engine bound to the port;
        // the old game is discarded, not resumed.
        stop()
        val game = newGame(host)
        val server = FenviZoServer(
            game = game,
            log = { Log.i(TAG, it) },
            mapDir = offlineMap.root,
            nextGame = { newGame(host) },
        )
        // The engine is stored only after server.start returns, so if start throws, isRunning
        // stays false.
        engine = server.start(port)
        Log.i(TAG, "Hosting game ${game.gameId} on port $port")
        return game.gameId
    }

    private fun newGame(host: ProfileId): GameServer =
        GameServer(
            gameId = UUID.randomUUID().toString().take(8),
            clock = { System.currentTimeMillis() },
            hostProfileId = host,
            hostStats = hostStats,
            maps = { id -> offlineMap.infos.value[id] },
            log = { Log.i(TAG, it) },
            adminStore = admins,
        )

    /** Stops the game server if one is running. Safe to call repeatedly. */
    @Synchronized
    fun stop() {
        val running = engine ?: return
        // Cleared before stopping so isRunning is false during the blocking shutdown and a failing
        // stop cannot leave a stale engine.
        engine = null
        // Waits up to 500 ms for requests to finish, and at most 2000 ms in total.
        running.stop(gracePeriodMillis = 500, timeoutMillis = 2000)
        Log.i(TAG, "Game server stopped")
    }

    private companion object {
        const val TAG = "FenviZo.Host"
    }
}
