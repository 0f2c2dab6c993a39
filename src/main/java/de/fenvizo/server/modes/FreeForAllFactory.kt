/*
 * Builds free-for-all rounds as a plain Deathmatch with teams off; unlike the team factories,
 * usesTeams is not overridden here.
 */
package de.fenvizo.server.modes

import de.fenvizo.shared.GameMode
import de.fenvizo.shared.GameModeFactory
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.MapInfo

object FreeForAllFactory : GameModeFactory {
    override val modeId = "ffa"
    override fun create(profile: GameProfile, startMillis: Long, area: MapInfo?): GameMode =
        Deathmatch(profile, startMillis, teams = false)
}
