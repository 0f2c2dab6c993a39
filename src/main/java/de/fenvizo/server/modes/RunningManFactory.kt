/*
 * Builds a Running Man game: the profile is normalized once, then RunningMan wraps a team
 * Deathmatch that runs on those same rules and start time.
 */
package de.fenvizo.server.modes

import de.fenvizo.shared.GameMode
import de.fenvizo.shared.GameModeFactory
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.MapInfo
import de.fenvizo.shared.normalized

/** Registers the Running Man mode. */
object RunningManFactory : GameModeFactory {
    override val modeId = "rm"
    override val usesTeams = true

    override fun create(profile: GameProfile, startMillis: Long, area: MapInfo?): GameMode {
        // Both layers get the normalized rules, not the raw profile.
        val rules = profile.normalized()
        val base = Deathmatch(rules, startMillis, teams = true)
        return RunningMan(base, rules, startMillis, area)
    }
}
