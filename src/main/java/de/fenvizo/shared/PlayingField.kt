package de.fenvizo.shared

import kotlinx.serialization.Serializable

/** A playing field. */
@Serializable
data class PlayingField(
    val id: String,
    val name: String,
    /** Optional field polygon. */
    val boundary: List<GeoPoint> = emptyList(),
    val area: GeoBox? = null,
    /** Time of the last change, in milliseconds. */
    val updatedAtMillis: Long = 0L,
    val deleted: Boolean = false,
)
