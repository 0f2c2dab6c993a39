package de.fenvizo.shared

import kotlinx.serialization.Serializable

/**
 * Serializable record of a player's counters. Ratios and accuracy are derived from the raw
 * counters when read.
 */
@Serializable
data class PlayerRecord(
    val profileId: ProfileId,
    val name: String,
    val rating: SkillRating = SkillRating(),
    val games: Int = 0,
    val wins: Int = 0,
    val kills: Int = 0,
    val deaths: Int = 0,
    val shots: Int = 0,
    val hitsLanded: Int = 0,
    val lastPlayedMillis: Long = 0L,
) {
    /** Kills per death; equals the kill count when the player never died. */
    val killDeathRatio: Double get() = if (deaths > 0) kills.toDouble() / deaths else kills.toDouble()

    /** Fraction of shots that hit, capped at 1.0, or null when no shot was fired. */
    val accuracy: Double? get() = if (shots > 0) (hitsLanded.toDouble() / shots).coerceAtMost(1.0) else null
}
