package de.fenvizo.shared

import kotlinx.serialization.Serializable

/** Ein Spielfeld. */
@Serializable
data class PlayingField(
    val id: String,
    val name: String,
    /** Optionales Feldpolygon. */
    val boundary: List<GeoPoint> = emptyList(),
    val area: GeoBox? = null,
    /** Zeitpunkt der letzten Änderung in Millisekunden. */
    val updatedAtMillis: Long = 0L,
    val deleted: Boolean = false,
)
