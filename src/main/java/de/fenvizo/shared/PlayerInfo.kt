/*
 * Holds one player's serializable state: identity, chosen gun, connection status, role flags and
 * optional team and rating.
 */
package de.fenvizo.shared

import kotlinx.serialization.Serializable

/**
 * Only the first four fields are required; team and rating default to null, the flags to false,
 * avatar to 0.
 */
@Serializable
data class PlayerInfo(
    val profileId: ProfileId,
    val name: String,
    val gunId: GunId,
    val connected: Boolean,
    val team: TeamId? = null,
    val rating: SkillRating? = null,
    val host: Boolean = false,
    val admin: Boolean = false,
    val left: Boolean = false,
    val avatar: Int = 0,
)
