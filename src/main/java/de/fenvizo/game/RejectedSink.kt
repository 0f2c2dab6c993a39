package de.fenvizo.game

import de.fenvizo.shared.ServerMessage

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Puts the server's reason for rejecting us into the state.
 */
class RejectedSink(private val repository: GameRepository) : FlowCollector<ServerMessage.Rejected?> {
    /**
     * A null message sets rejected to null, clearing any earlier reason.
     */
    override suspend fun emit(value: ServerMessage.Rejected?) {
        repository.mutableState.update { it.copy(rejected = value?.reason) }
    }
}
