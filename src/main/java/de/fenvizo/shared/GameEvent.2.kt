package de.fenvizo.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// The Damaged and Died event types carry a game id, a sequence number, a timestamp
// and the gun identifiers involved.
@Serializable
sealed interface GameEvent {
    val gameId: String
    val seq: Long
    val timeMillis: Long

    /**
     * The SerialName strings are the type tags on the wire, so renaming a class is harmless, but
     * changing a string stops earlier events decoding.
     */
    @Serializable
    @SerialName("damaged")
    data class Damaged(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val target: GunId,
        val by: GunId,
        val amount: Int,
        val healthAfter: Int,
    ) : GameEvent

    @Serializable
    @SerialName("died")
    data class Died(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val target: GunId,
        val killer: GunId,
    ) : GameEvent
}
