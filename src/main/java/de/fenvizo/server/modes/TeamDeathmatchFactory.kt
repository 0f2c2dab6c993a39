/*
 * Creates team deathmatch as a single Deathmatch with teams on, handing over the profile as given,
 * without the normalized() step that the Running Man factory applies.
 */
package de.fenvizo.server.modes

import de.fenvizo.shared.GameMode
import de.fenvizo.shared.GameModeFactory
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.MapInfo

/** Registers the team deathmatch mode. */
object TeamDeathmatchFactory : GameModeFactory {
    override val modeId = "tdm"
    override val usesTeams = true

    override fun create(profile: GameProfile, startMillis: Long, area: MapInfo?): GameMode =
        Deathmatch(profile, startMillis, teams = true)
}
