package de.fenvizo.shared

import kotlinx.serialization.Serializable

/**
 * Axis-aligned rectangle given by its west, south, east and north bounds.
 */
@Serializable
public data class GeoBox(
    val west: Double,
    val south: Double,
    val east: Double,
    val north: Double,
)
