package de.fenvizo.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface GameEvent {
    val gameId: String

    val seq: Long

    val timeMillis: Long

    // A numbered grenade assigned to the gun given as owner.
    @Serializable
    @SerialName("grenade_assigned")
    data class GrenadeAssigned(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val owner: GunId,
        val number: Int,
    ) : GameEvent

}
