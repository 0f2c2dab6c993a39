package de.fenvizo.simulator

import de.fenvizo.client.GameClient
import de.fenvizo.shared.Circle
import de.fenvizo.shared.DEFAULT_GAME_PORT
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Example: joins a few bots, each a [SimulatedPlayer] driven by a [BotBrain], to the game server at
 * a given address, and lets them play until stopped. Arguments: optional host (127.0.0.1), port
 * (8765) and number of bots (3). Bots walk on [FIELD] when the game sets no field.
 */
fun main(args: Array<String>) = runBlocking {
    val host = args.getOrNull(0) ?: "127.0.0.1"
    val port = args.getOrNull(1)?.toIntOrNull() ?: DEFAULT_GAME_PORT
    // A missing or non-numeric argument falls back to the default instead of failing.
    val count = args.getOrNull(2)?.toIntOrNull() ?: 3
    val url = GameClient.urlFor(host, port)
    val httpClient = GameClient.defaultHttpClient()
    repeat(count) { i ->
        val bot = SimulatedPlayer("Bot ${i + 1}", this, httpClient)
        bot.join(url)
        // Launched so waiting for one bot's gun id does not hold up joining the next.
        launch { println("${bot.name} joined $url as gun ${bot.awaitGunId()}") }
        // runBlocking returns only when all launched coroutines, these play loops included, end.
        launch { BotBrain(bot, fallback = FIELD).play() }
    }
}

/** A field of 100 m around a fixed point. */
private val FIELD = Circle(52.52, 13.40, 100.0)
