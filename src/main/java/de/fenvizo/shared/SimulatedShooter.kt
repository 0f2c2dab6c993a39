package de.fenvizo.shared

import kotlin.random.Random

/**
 * Picks a random other player who is still present, alive and playing; in team mode
 * only players outside [me]'s team count. Returns null when nobody qualifies.
 */
public fun pickSimulatedShooter(
    players: List<PlayerInfo>,
    states: List<PlayerState>,
    me: GunId?,
    teamMode: Boolean,
    random: Random = Random.Default,
): GunId? {
    val myTeam = players.find { it.gunId == me }?.team
    val candidates = players.filter { player ->
        val state = states.find { it.gunId == player.gunId }
        // Players without a matching state entry are excluded, because alive must be true.
        player.gunId != me &&
            !player.left &&
            state?.alive == true &&
            state.eliminated.not() &&
            state.spectator.not() &&
            (teamMode.not() || player.team != myTeam)
    }.map { it.gunId }
    // The empty check is needed because random throws on an empty list.
    return if (candidates.isEmpty()) null else candidates.random(random)
}
