/*
 * Serializable record pairing an address with a name; update time defaults to 0.
 */
package de.fenvizo.shared

import kotlinx.serialization.Serializable

@Serializable
data class BlasterName(
    val address: String,
    val name: String,
    val updatedAtMillis: Long = 0L,
)
