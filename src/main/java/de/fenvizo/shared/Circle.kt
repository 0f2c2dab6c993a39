/*
 * Serializable circular area given by a center latitude, longitude and a radius in meters.
 */
package de.fenvizo.shared

import kotlinx.serialization.Serializable

@Serializable
data class Circle(
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Double,
) {
    /**
     * Inclusive boundary: a position exactly radiusMeters away counts as inside.
     */
    fun contains(position: Position): Boolean =
        metersBetween(latitude, longitude, position.latitude, position.longitude) <= radiusMeters
}
