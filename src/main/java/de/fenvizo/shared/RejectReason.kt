package de.fenvizo.shared

import kotlinx.serialization.Serializable

/** Reasons a request can be rejected. */
@Serializable
public enum class RejectReason {
    /**
     * Serialized by name, so renaming a constant changes the wire format.
     */
    SCHEMA_VERSION,
    GAME_FULL,
    NOT_HOST,
    WRONG_PHASE,
    KICKED,
    TOO_FEW_PLAYERS,
    NEEDS_RUNNER,
    MAP_INCOMPLETE,
}
