package de.fenvizo.shared

import kotlinx.serialization.Serializable

/** Geographic position given as latitude and longitude. */
@Serializable
public data class GeoPoint(
    val latitude: Double,
    val longitude: Double,
)
