package de.fenvizo.server

import de.fenvizo.shared.GameEvent

/**
 * The ordered record of everything that happened in a game.
 */
interface EventLog {
    fun append(event: GameEvent)

    /**
     * A snapshot in append order; later appends may not show in it.
     */
    fun events(): List<GameEvent>
}
