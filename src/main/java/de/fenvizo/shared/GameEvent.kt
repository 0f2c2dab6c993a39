package de.fenvizo.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Geteilte Event-Familie von FENVIZO.
 *
 * **Form:** versiegelte Schnittstelle mit [gameId], [seq] und [timeMillis]; jede Variante
 * wird über ihren `@SerialName` polymorph serialisiert.
 */
@Serializable
sealed interface GameEvent {
    /** Kennung des Spiels, zu dem das Ereignis gehört. */
    val gameId: String

    /** Sequenznummer des Ereignisses. */
    val seq: Long

    /** Zeitpunkt des Ereignisses in Millisekunden. */
    val timeMillis: Long

    /** Mit [gunId] wurde ein Luftschlag an [latitude]/[longitude] gerufen. */
    @Serializable
    @SerialName("airstrike_called")
    data class AirstrikeCalled(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val gunId: GunId,
        val latitude: Double,
        val longitude: Double,
    ) : GameEvent

}
