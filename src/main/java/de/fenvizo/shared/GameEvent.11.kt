package de.fenvizo.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sealed, so kotlinx.serialization encodes every subclass polymorphically without module
 * registration.
 */
@Serializable
sealed interface GameEvent {

    /**
     * This name is the wire discriminator; renaming it stops already encoded events from decoding.
     */
    @Serializable @SerialName("shots_fired")
    data class ShotsFired(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val gunId: GunId,
        val count: Int,
        /** Client-Zeitstempel. */
        val clientTimeMillis: Long,
    ) : GameEvent

    /** Ping/Sonar. */
    @Serializable @SerialName("sonar_pulsed")
    data class SonarPulsed(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val gunId: GunId,
    ) : GameEvent
}
