package de.fenvizo.game

import de.fenvizo.client.GameClient
import kotlinx.coroutines.flow.filterNotNull

/**
 * Passes the game messages from [GameClient.game] (without null values) on to the [GameStartedCollector].
 */
internal suspend fun collectGameFlow(client: GameClient, repository: GameRepository) {
    // The collector instance is created once per call, so its own state lasts only as long as this
    // collection runs.
    client.game.filterNotNull().collect(GameStartedCollector(repository))
}
