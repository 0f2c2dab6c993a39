package de.fenvizo.stats

import de.fenvizo.shared.GameStats
import de.fenvizo.shared.ProfileId

/**
 * A player's career numbers, summed over every match in which
 * they have a row.
 */
data class CareerStats(
    val games: Int,
    val wins: Int,
    val kills: Int,
    val deaths: Int,
    val shots: Int,
    val hitsLanded: Int,
    /** Longest kill streak without dying over the whole career. */
    val bestStreak: Int,
    /** Weapon type with the most hits, null without any recorded hits. */
    val favoriteWeapon: Int?,
) {
    /**
     * With zero deaths the ratio falls back to the kill count, so 7 kills and 0 deaths give 7.0
     * instead of dividing by zero.
     */
    val killDeathRatio: Double
        get() = if (deaths > 0) kills.toDouble() / deaths else kills.toDouble()

    /** Share of hits 0..1 over the shots fired; null without a single shot. */
    val accuracy: Double?
        get() = if (shots > 0) (hitsLanded.toDouble() / shots).coerceAtMost(1.0) else null

    /**
     * This is null rather than 0 when there are no games, so a new player has no rate instead of a
     * rate of zero.
     */
    val winRate: Double?
        get() = if (games > 0) wins.toDouble() / games else null

    companion object {
        /**
         * Takes the [player]'s rows from the [games] and sums them up.
         * Matches without a row for this player are skipped.
         */
        fun of(player: ProfileId, games: List<GameStats>): CareerStats {
            // Each match is paired with this player's row. Only the first matching row counts, and
            // matches without one drop out.
            val mine = games.mapNotNull { g -> g.players.find { it.profileId == player }?.let { g to it } }
            val weapons = LinkedHashMap<Int, Int>()
            // Hits are summed per weapon type across all matches. For example, 3 and 4 hits give
            // 7.
            mine.forEach { (_, p) -> p.hitsByWeapon.forEach { (wt, n) -> weapons.merge(wt, n, Int::plus) } }
            // A tie → the lower weapon type, so the result is deterministic.
            val favoriteWeapon = weapons.maxWithOrNull(compareBy({ it.value }, { -it.key }))?.key
            // bestStreak is the highest single-match streak, because streaks are not joined across
            // matches. It is 0 without matches.
            return CareerStats(
                games = mine.size,
                wins = mine.count { (g, _) -> g.won(player) },
                kills = mine.sumOf { it.second.kills },
                deaths = mine.sumOf { it.second.deaths },
                shots = mine.sumOf { it.second.shots },
                hitsLanded = mine.sumOf { it.second.hitsLanded },
                bestStreak = mine.maxOfOrNull { it.second.bestStreak } ?: 0,
                favoriteWeapon = favoriteWeapon,
            )
        }
    }
}
