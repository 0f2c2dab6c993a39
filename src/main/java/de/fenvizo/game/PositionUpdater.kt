package de.fenvizo.game

import de.fenvizo.shared.Position

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Puts the new position into the state and then checks the
 * virtual visit.
 */
class PositionUpdater(private val repository: GameRepository) : FlowCollector<Position> {
    /**
     * The position is stored before the visit check runs, so the check sees the new position.
     */
    override suspend fun emit(value: Position) {
        repository.mutableState.update { it.copy(myPosition = value) }
        repository.checkVirtualVisit()
    }
}
