/*
 * Serializable record tying a gun id to a position and a time.
 */
package de.fenvizo.shared

import kotlinx.serialization.Serializable

/**
 * GunId and Position must also be serializable for this to compile.
 */
@Serializable
data class PlayerPosition(
    val gunId: GunId,
    val position: Position,
    val timeMillis: Long
)
