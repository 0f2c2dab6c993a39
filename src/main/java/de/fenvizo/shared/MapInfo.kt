package de.fenvizo.shared

import kotlinx.serialization.Serializable

/**
 * A map with its bounding box and the field it belongs to, if any.
 */
@Serializable
data class MapInfo(
    val id: String,
    val fieldId: String? = null,
    val west: Double,
    val south: Double,
    val east: Double,
    val north: Double,
)
