/*
 * Models the events a client reports as a sealed, serializable hierarchy; each subtype is written
 * with its SerialName as the polymorphic type tag, which decoding uses to pick the class. Every
 * event carries a client sequence number and a client clock time.
 */
package de.fenvizo.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface ClientEvent {
    val clientSeq: Long
    val clientTimeMillis: Long

    @Serializable
    @SerialName("hit")
    data class Hit(
        override val clientSeq: Long,
        override val clientTimeMillis: Long,
        val shooterGunId: Int,
        val weaponId: Int,
        val sensors: Int,
    ) : ClientEvent

    /**
     * A missing rounds field decodes as 0, since the property has a default.
     */
    @Serializable
    @SerialName("reloaded")
    data class Reloaded(
        override val clientSeq: Long,
        override val clientTimeMillis: Long,
        val rounds: Int = 0,
    ) : ClientEvent

    @Serializable
    @SerialName("grenade_assigned")
    data class GrenadeAssigned(
        override val clientSeq: Long,
        override val clientTimeMillis: Long,
        val number: Int,
    ) : ClientEvent

    /**
     * Unlike GrenadeAssigned, this pairs the grenade number with a sensors value.
     */
    @Serializable
    @SerialName("grenade_hit")
    data class GrenadeHit(
        override val clientSeq: Long,
        override val clientTimeMillis: Long,
        val number: Int,
        val sensors: Int,
    ) : ClientEvent

    @Serializable
    @SerialName("shots_fired")
    data class ShotsFired(
        override val clientSeq: Long,
        override val clientTimeMillis: Long,
        val count: Int,
    ) : ClientEvent
}
