package de.fenvizo.game

import de.fenvizo.client.ConnectionStatus
import de.fenvizo.client.GameClient

import kotlinx.coroutines.flow.update

/** Watches the connection status and puts it into the state ([ConnectionStatus]). */
suspend fun GameRepository.collectConnectionStatus(c: GameClient) {
    // Each status replaces the stored one, so only the latest value is kept.
    c.status.collect { s ->
        mutableState.update { it.copy(status = s) }
    }
}
