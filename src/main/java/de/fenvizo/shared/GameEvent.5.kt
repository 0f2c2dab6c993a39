package de.fenvizo.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface GameEvent {
    val gameId: String
    val seq: Long
    val timeMillis: Long

    /**
     * Encoded under the type name "grenade_hit"; renaming it breaks decoding of existing events.
     */
    @Serializable
    @SerialName("grenade_hit")
    data class GrenadeHit(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val owner: GunId?,
        val target: GunId,
        val number: Int,
        val sensors: Int,
        val clientTimeMillis: Long,
    ) : GameEvent
}
