package de.fenvizo.game

import de.fenvizo.client.GameClient
import kotlinx.coroutines.flow.update

/**
 * Übernimmt das Spielende als Ergebnis in den UI-Zustand; null löscht ein gesetztes Ergebnis.
 */
internal suspend fun collectEndedFlow(client: GameClient, repository: GameRepository) {
    client.ended.collect { e ->
        // Statistik in der eigenen Match-Historie sichern.
        e?.stats?.let { repository.history.save(it) }
        // Nach Spielende den Munitionsvorrat zurücksetzen.
        if (e != null) repository.gun.updateReserve(null)
        // The check on the old result runs before it is overwritten below, so a repeated end
        // message does not sound twice.
        if (e != null && repository.mutableState.value.result == null) {
            repository.countdown?.cancel() // laufenden Countdown beenden
            repository.feedback.gameEnded()
            repository.voice.gameEnded()
        }
        repository.mutableState.update { it.copy(result = e) }
    }
}
