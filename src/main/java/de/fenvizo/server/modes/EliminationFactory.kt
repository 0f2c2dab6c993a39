package de.fenvizo.server.modes

import de.fenvizo.shared.GameMode
import de.fenvizo.shared.GameModeFactory
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.MapInfo

/**
 * Respawns are zeroed in the profile, while the ticket count is passed separately to Deathmatch.
 */
object EliminationFactory : GameModeFactory {
    override val modeId = "elim"
    override val usesTeams = true
    override fun create(profile: GameProfile, startMillis: Long, area: MapInfo?): GameMode =
        Deathmatch(profile.copy(respawnSeconds = 0), startMillis, teams = true, tickets = profile.tickets)
}
