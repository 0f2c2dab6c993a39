/*
 * Takes each emitted list of player positions and replaces the positions in the repository's
 * mutable UI state with it.
 */
package de.fenvizo.game

import de.fenvizo.shared.PlayerPosition
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Puts the reported player positions into the UI state.
 */
internal class PositionCollector(private val repository: GameRepository) : FlowCollector<List<PlayerPosition>> {
    override suspend fun emit(value: List<PlayerPosition>) {
        // update retries the copy if the state changed concurrently, so other fields written
        // meanwhile are kept.
        repository.mutableState.update {
            it.copy(
                positions = value,
            )
        }
    }
}
