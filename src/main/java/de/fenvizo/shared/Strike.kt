package de.fenvizo.shared

import kotlinx.serialization.Serializable

/** An airstrike or a thrown grenade in flight: it lands at [impactAtMillis] and hits all within [radiusMeters]. */
@Serializable
data class Strike(
    val id: Long,
    val by: GunId,
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Double,
    val impactAtMillis: Long,
    val grenade: Boolean = false,
)
