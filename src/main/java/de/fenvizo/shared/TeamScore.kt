package de.fenvizo.shared

import kotlinx.serialization.Serializable

/**
 * Score of one team: kills, plus optional [points] (default 0) and
 * [tickets] (null when not used).
 */
@Serializable
data class TeamScore(
    val team: TeamId,
    val kills: Int,
    val points: Int = 0,
    val tickets: Int? = null,
)
