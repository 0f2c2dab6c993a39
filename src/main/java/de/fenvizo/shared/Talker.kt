package de.fenvizo.shared

import kotlinx.serialization.Serializable

/**
 * One speaker, optionally tied to a gun and a team.
 */
@Serializable
data class Talker(
    val gunId: GunId?,
    val name: String,
    val team: TeamId?,
    val all: Boolean = false,
)
