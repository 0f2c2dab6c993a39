package de.fenvizo.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface GameEvent {
    val gameId: String
    val seq: Long
    val timeMillis: Long

    /**
     * The serial name "hit" is the wire type tag; renaming it breaks decoding of existing
     * payloads.
     */
    @Serializable
    @SerialName("hit")
    data class Hit(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val shooter: GunId,
        val target: GunId,
        val weaponId: Int,
        val sensors: Int,
        val clientTimeMillis: Long,
    ) : GameEvent

}
