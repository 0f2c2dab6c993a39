package de.fenvizo.shared

import kotlinx.serialization.Serializable

/**
 * A point of interest identified by [code], with its position, its [kind]
 * and a radius in meters around it.
 */
@Serializable
data class MapPoi(
    val code: String,
    val latitude: Double,
    val longitude: Double,
    val kind: PoiKind = PoiKind.QR,
    val radiusMeters: Int = VirtualPois.DEFAULT_RADIUS_METERS
)
