/*
 * Keeps events in append order; events() returns a snapshot copy.
 */
package de.fenvizo.server

import de.fenvizo.shared.GameEvent

class InMemoryEventLog : EventLog {
    private val events = mutableListOf<GameEvent>()

    override fun append(event: GameEvent) { events.add(event) }

    override fun events(): List<GameEvent> = events.toList()
}
