package de.fenvizo.server.modes

import de.fenvizo.shared.GunId
import de.fenvizo.shared.TeamId

/**
 * Per-team rules a mode consults for health, reserve ammunition, lives,
 * respawn delays and absorbed hits.
 */
interface Roles {
    fun maxHealth(team: TeamId?): Int

    /**
     * Reserve ammunition for [team] given a clip size; null when no reserve applies.
     */
    fun reserve(team: TeamId?, clip: Int): Int?

    /** Lives of a character of [team]; null when none is known. */
    fun lives(team: TeamId?): Int?

    /** Respawn delay for a character of [team] after [deaths] deaths. */
    fun respawnMillis(team: TeamId?, deaths: Int): Long

    /** How much of an [amount] hit on [target] is absorbed at [nowMillis]. */
    fun absorb(target: GunId, amount: Int, nowMillis: Long): Int
}
