package de.fenvizo.game

import de.fenvizo.client.GameClient

/**
 * Sammelt die Pings des Clients und reicht sie an [PingCollector] weiter.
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
        // Bereits gehörte Pings; die Map lebt für die Dauer dieses Collect-Laufs.
        val collector = PingCollector(repository, heardPings = mutableMapOf())
        client.pings.collect(collector)
    }
}
