package de.fenvizo.server

import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import java.io.File
import java.util.UUID

/**
 * Starts the game server. Arguments: optional port, optional statistics file path; the flag
 * `--admins` turns on admin support in the game.
 */
fun main(args: Array<String>) {
    // A missing or non-numeric first argument falls back to port 8765.
    val port = args.firstOrNull()?.toIntOrNull() ?: DEFAULT_PORT
    // The second argument is the statistics file unless it is a flag.
    val secondArg = args.getOrNull(1)
    val fileArg = when {
        // A flag in second position, such as "--admins", means no stats path was given.
        secondArg == null || secondArg.startsWith("--") -> "host-stats.json"
        else -> secondArg
    }
    val statsFile = File(fileArg)
    // The admin file always sits next to the stats file.
    val adminFile = File(statsFile.absoluteFile.parentFile, "admins.json")

    val stats = JsonFileHostStatsStore(statsFile, ::println)
    val admins = JsonFileAdminStore(adminFile, ::println)

    val game = newGame(stats, admins, args)
    // Every new game reuses the same two stores and arguments, so statistics and admin settings
    // carry across games.
    val server = FenviZoServer(game) { newGame(stats, admins, args) }
    println("FenviZo game server ${game.gameId} listening on port $port, statistics in ${statsFile.absolutePath}")
    embeddedServer(CIO, port = port) { fenviZoModule(server) }.start(wait = true)
}

/**
 * Builds a fresh [GameServer] with a new random game id over the same backing stores. Used at start
 * and as the server's factory for new games.
 */
private fun newGame(
    stats: JsonFileHostStatsStore,
    admins: JsonFileAdminStore,
    args: Array<String>,
): GameServer = GameServer(
    gameId = UUID.randomUUID().toString().take(8),
    System::currentTimeMillis,
    hostStats = stats,
    log = ::println,
    adminStore = admins,
    requireAdmin = "--admins" in args,
)
