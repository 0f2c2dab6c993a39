/*
 * Registers capture the flag under "ctf" as a team mode, wrapping a team deathmatch in
 * CaptureTheFlag.
 */
package de.fenvizo.server.modes

import de.fenvizo.shared.GameMode
import de.fenvizo.shared.GameModeFactory
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.MapInfo

/** [CaptureTheFlag] as a registered game mode, built on team-deathmatch rules. */
object CaptureTheFlagFactory : GameModeFactory {
    override val modeId = "ctf"
    override val usesTeams = true

    /**
     * The inner deathmatch gets a copy with killLimit set to 0, while CaptureTheFlag keeps the
     * unchanged profile.
     */
    override fun create(profile: GameProfile, startMillis: Long, area: MapInfo?): GameMode =
        CaptureTheFlag(
            Deathmatch(profile.copy(killLimit = 0), startMillis, teams = true),
            profile,
        )
}
