/*
 * Serializable named point whose owning team and coordinates are optional and default to null.
 */
package de.fenvizo.shared

import kotlinx.serialization.Serializable

@Serializable
data class ControlPoint(
    val name: String,
    val owner: TeamId? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
)
