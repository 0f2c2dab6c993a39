package de.fenvizo.client

import de.fenvizo.shared.GunId
import de.fenvizo.shared.PlayerState

/** One takedown: [target] went down, [killer] scored it (null when no kill count rose). */
data class Takedown(val killer: GunId?, val target: GunId)

/** Derives the kill feed from two consecutive player lists of the server state. */
object KillFeed {
    /** Each rise in a player's deaths is a takedown, paired in order with the rises in kills. */
    fun takedowns(before: List<PlayerState>, after: List<PlayerState>): List<Takedown> {
        val previous = before.associateBy { it.gunId }
        val killers = ArrayDeque(after.flatMap { p -> List(p.kills - (previous[p.gunId]?.kills ?: p.kills)) { p.gunId } })
        return after.flatMap { p -> List(p.deaths - (previous[p.gunId]?.deaths ?: p.deaths)) { p.gunId } }
            .map { Takedown(killers.removeFirstOrNull(), it) }
    }
}
