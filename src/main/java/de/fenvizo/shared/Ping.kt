/*
 * Serializable value pairing a GunId with latitude, longitude and a time.
 */
package de.fenvizo.shared

import kotlinx.serialization.Serializable

/**
 * Compiles only if GunId is itself serializable.
 */
@Serializable
public data class Ping(
    public val gunId: GunId,
    public val latitude: Double,
    public val longitude: Double,
    public val timeMillis: Long,
)
