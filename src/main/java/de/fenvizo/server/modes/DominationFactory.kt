/*
 * Builds Domination rounds: a team Deathmatch handles hits, players and reloads, and Domination
 * wraps it to add control-point scoring.
 */
package de.fenvizo.server.modes

import de.fenvizo.shared.GameMode
import de.fenvizo.shared.GameModeFactory
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.MapInfo

object DominationFactory : GameModeFactory {
    override val modeId = "dom"
    override val usesTeams = true
    /**
     * The map area is ignored here; control points come from the profile's POIs.
     */
    override fun create(profile: GameProfile, startMillis: Long, area: MapInfo?): GameMode =
        Domination(Deathmatch(profile, startMillis, teams = true), profile, startMillis)
}
