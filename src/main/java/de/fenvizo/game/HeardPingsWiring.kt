package de.fenvizo.game

import de.fenvizo.client.GameClient

/**
 * Collects the client's pings and passes them on to [PingCollector].
 */
class HeardPingsWiring(
    private val client: GameClient,
    private val repository: GameRepository,
) {
    /**
     * Each call builds a fresh collector with an empty map, so pings heard in an earlier run count
     * as new again.
     */
    suspend fun run() {
        // Pings already heard; the map lives as long as this collect run.
        val collector = PingCollector(repository, heardPings = mutableMapOf())
        client.pings.collect(collector)
    }
}
