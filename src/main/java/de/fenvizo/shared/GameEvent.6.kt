package de.fenvizo.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface GameEvent {
    val gameId: String
    val seq: Long
    val timeMillis: Long

    /** A grenade from `gunId` was thrown at `(latitude, longitude)`. */
    @Serializable
    @SerialName("grenade_thrown")
    data class GrenadeThrown(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val gunId: GunId,
        val latitude: Double,
        val longitude: Double,
        /** Whether the grenade's fuse ran out; defaults to false when absent. */
        val fuseRanOut: Boolean = false,
    ) : GameEvent
}
