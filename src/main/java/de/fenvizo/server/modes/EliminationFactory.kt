package de.fenvizo.server.modes

import de.fenvizo.shared.GameMode
import de.fenvizo.shared.GameModeFactory
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.MapInfo

/**
 * Respawns and tickets are zeroed in the profile, while the original ticket count is passed
 * separately to Deathmatch.
 */
object EliminationFactory : GameModeFactory {
    override val modeId = "elim"
    override val usesTeams = true
    override fun create(profile: GameProfile, startMillis: Long, area: MapInfo): GameMode =
        Deathmatch(profile.copy(respawnSeconds = 0, tickets = 0), startMillis, teamDamage = true, tickets = profile.tickets)
}
