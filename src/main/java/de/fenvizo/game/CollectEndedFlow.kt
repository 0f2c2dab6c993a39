package de.fenvizo.game

import de.fenvizo.client.GameClient
import kotlinx.coroutines.flow.update

/**
 * Puts the game's end into the UI state as its result; null clears a result already set.
 */
internal suspend fun collectEndedFlow(client: GameClient, repository: GameRepository) {
    client.ended.collect { e ->
        // Keep the statistics in our own match history.
        e?.stats?.let { repository.history.save(it) }
        // Reset the ammo reserve once the game is over.
        if (e != null) repository.gun.updateReserve(null)
        // The check on the old result runs before it is overwritten below, so a repeated end
        // message does not sound twice.
        if (e != null && repository.mutableState.value.result == null) {
            repository.countdown?.cancel() // stop a running countdown
            repository.feedback.gameEnded()
            repository.voice.gameEnded()
        }
        repository.mutableState.update { it.copy(result = e) }
    }
}
