/*
 * Lists the serializable outcome codes that an item use can report.
 */
package de.fenvizo.shared

import kotlinx.serialization.Serializable

/**
 * Outcome codes for using an item.
 */
@Serializable
enum class ItemOutcome {
    /**
     * These are serialized by entry name, so renaming or removing an entry changes the wire
     * format.
     */
    HEALED, RESUPPLIED, AIRSTRIKE, LOOTED,
    CAPTURED,
    COOLDOWN, FULL, IN_COMBAT,
    OUT, NOT_RUNNING, UNSUPPORTED, RESPAWNED,
    WRONG_BASE, ON_POINT,
    LOCKED, REFILLED,
    FLAG_TAKEN, FLAG_SCORED, FLAG_RETURNED, FLAG_DROPPED,
    FLAG_HOME, FLAG_AWAY,
    UNKNOWN,
}
