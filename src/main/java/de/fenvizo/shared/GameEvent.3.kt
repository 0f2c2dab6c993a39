package de.fenvizo.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sealed, so kotlinx.serialization picks the subclass from the serial-name tag.
 */
@Serializable
sealed interface GameEvent {
    /**
     * This name, not the class name, tags the event in serialized form; changing it breaks reading
     * existing data.
     */
    @SerialName("game_started")
    @Serializable
    data class GameStarted(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val profile: GameProfile,
    ) : GameEvent

    @SerialName("game_ended")
    @Serializable
    data class GameEnded(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val reason: EndReason,
    ) : GameEvent

}
