package de.fenvizo.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded polymorphically; each subclass's SerialName is written as the type tag that selects it
 * when decoding.
 */
@Serializable
sealed interface GameEvent {
    /**
     * Renaming this tag breaks decoding of already encoded events.
     */
    @SerialName("reloaded")
    @Serializable
    data class Reloaded(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val gunId: GunId,
        val clientTimeMillis: Long,
        val rounds: Int = 0,
    ) : GameEvent

    @SerialName("respawned")
    @Serializable
    data class Respawned(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val gunId: GunId,
    ) : GameEvent
}
