package de.fenvizo.shared

import kotlinx.serialization.Serializable

/**
 * Each new instance draws a fresh random code unless one is given; players starts empty.
 */
@Serializable
data class Admins(
    val code: String = newAdminCode(),
    val players: Set<ProfileId> = emptySet(),
)
