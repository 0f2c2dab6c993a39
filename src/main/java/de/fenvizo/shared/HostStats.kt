package de.fenvizo.shared

import kotlinx.serialization.Serializable

/** Host fetch response: per-game stats and the list of removed players. */
@Serializable
data class HostStats(
    val games: List<GameStats> = emptyList(),
    val removals: List<PlayerRemoval> = emptyList(),
)
