package de.fenvizo.client

import de.fenvizo.shared.GunId
import de.fenvizo.shared.PlayerState

/** One takedown: [target] went down, [killer] scored it (null when no kill count rose). */
data class Takedown(val killer: GunId?, val target: GunId)

/** Derives the kill feed from two consecutive player lists of the server state. */
object KillFeed {
    /** Each rise in a player's deaths is a takedown, paired in order with the rises in kills. */
    fun takedowns(before: List<PlayerState>, after: List<PlayerState>): List<Takedown> {
        // Keyed by gun; a gun listed twice in before counts with its last entry.
        val previous = before.associateBy { it.gunId }
        // Players new to the list, and counts that fell (a new game), rise by nothing.
        fun rises(count: (PlayerState) -> Int) = after.flatMap { p ->
            List((count(p) - (previous[p.gunId]?.let(count) ?: count(p))).coerceAtLeast(0)) { p.gunId }
        }
        // Kills pair with deaths in list order: A kills +2, B and C deaths +1 each give (A, B) and
        // (A, C); surplus deaths get a null killer, surplus kills are dropped.
        val killers = ArrayDeque(rises { it.kills })
        return rises { it.deaths }.map { Takedown(killers.removeFirstOrNull(), it) }
    }
}
