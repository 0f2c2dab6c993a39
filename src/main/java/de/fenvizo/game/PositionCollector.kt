package de.fenvizo.game

import de.fenvizo.shared.PlayerPosition
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Übernimmt die gemeldeten Spielerpositionen in den UI-Zustand.
 */
internal class PositionCollector(private val repository: GameRepository) : FlowCollector<List<PlayerPosition>> {
    /**
     * The whole list replaces the old positions without any merging.
     */
    override suspend fun emit(value: List<PlayerPosition>) {
        repository.mutableState.update {
            it.copy(
                positions = value,
            )
        }
    }
}
