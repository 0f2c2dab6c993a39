package de.fenvizo.shared

import kotlinx.serialization.Serializable

/**
 * Result of one finished game: its timing, end reason, per-player stats, kill
 * timeline, winning team and rating changes.
 */
@Serializable
data class GameStats(
    val gameId: String,
    val profile: GameProfile,
    val startMillis: Long,
    val endMillis: Long,
    val reason: EndReason,
    val players: List<PlayerStats>,
    val timeline: List<KillEntry>,
    /** Winning team in team games; null otherwise. */
    val winnerTeam: TeamId? = null,
    /** Rating changes for this game; empty by default. */
    val ratings: List<RatingChange> = emptyList()
) {
    /**
     * Negative if endMillis precedes startMillis; no check is made.
     */
    val durationMillis: Long get() = endMillis - startMillis

    /**
     * The first listed player, unless the first two tie on both kills and deaths.
     * Null with fewer than two players, when any player has a team, or on a tie.
     */
    val winner: PlayerStats?
        get() {
            // Games with teams have no individual winner.
            if (players.size < 2 || players.any { it.team != null }) return null
            val top = players.getOrNull(0) ?: return null
            // Unreachable in practice, since the size check above guarantees a second player; the
            // fallback only covers a list with exactly one entry.
            val second = players.getOrNull(1) ?: return top
            // Order matters: the list is taken as ranked, so only the first two are compared.
            return if (top.kills == second.kills && top.deaths == second.deaths) null else top
        }

    /** True if [profileId] won this game. */
    fun won(profileId: ProfileId): Boolean {
        val player = players.firstOrNull { it.profileId == profileId } ?: return false
        // With a team, the player won iff their team is the winning one.
        val team = player.team
        // A team player with no winning team recorded never counts as a winner.
        if (team != null) return team == winnerTeam
        return winner?.profileId == profileId
    }
}
