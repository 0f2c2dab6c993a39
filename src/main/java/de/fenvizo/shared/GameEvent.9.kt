package de.fenvizo.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface GameEvent {

    /**
     * The SerialName string, not the class name, tags each event when serialized, so renaming the
     * class keeps the wire format.
     */
    @Serializable
    @SerialName("player_joined")
    data class PlayerJoined(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val profileId: ProfileId,
        val name: String,
        val gunId: GunId,
    ) : GameEvent

    @Serializable
    @SerialName("player_left")
    data class PlayerLeft(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val profileId: ProfileId,
        val gunId: GunId,
    ) : GameEvent
}
