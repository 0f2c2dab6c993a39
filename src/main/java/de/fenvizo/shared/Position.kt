package de.fenvizo.shared

import kotlinx.serialization.Serializable

/** A location fix with its accuracy and optional motion data. */
@Serializable
public data class Position(
    val latitude: Double,
    val longitude: Double,
    /** Accuracy in meters. */
    val accuracyMeters: Float,
    val bearing: Float? = null,
    val speedMetersPerSecond: Float? = null,
    val moving: Boolean? = null,
)
