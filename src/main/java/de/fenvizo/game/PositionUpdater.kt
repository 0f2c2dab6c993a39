package de.fenvizo.game

import de.fenvizo.shared.Position

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Übernimmt die neue Position in den Zustand und prüft danach den
 * virtuellen Besuch.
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
