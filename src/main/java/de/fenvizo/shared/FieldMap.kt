package de.fenvizo.shared

import kotlinx.serialization.Serializable

/**
 * An imported tactical map: the arena outline plus any markers
 * (spawn, cover, sector border, extraction point, …). Belongs to the field
 * [fieldId] and applies to the modes in [modeIds].
 */
@Serializable
data class FieldMap(
    val id: String,
    val fieldId: String,
    val name: String,
    /** Modes the map applies to; empty = all modes. */
    val modeIds: List<String> = emptyList(),
    /** The outline of the tactical area. */
    val boundary: List<GeoPoint> = emptyList(),
    /** Any further markers of the map (spawns, cover, …). */
    val markers: List<MapPoi> = emptyList(),
    /** Time of the last change, in milliseconds. */
    val updatedAtMillis: Long = 0L,
    /** Tombstone: the map is marked as deleted. */
    val deleted: Boolean = false,
) {
    /** Whether the map applies to the mode [modeId] (empty list = all). */
    fun fits(modeId: String): Boolean = modeIds.isEmpty() || modeId in modeIds

    /** Whether the map applies to at least one mode with control points (empty list = yes). */
    val allowsControlPoints: Boolean
        get() = modeIds.isEmpty() || modeIds.any { it in CONTROL_POINT_MODE_IDS }
}
