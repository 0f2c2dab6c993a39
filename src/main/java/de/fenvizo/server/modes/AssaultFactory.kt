package de.fenvizo.server.modes

import de.fenvizo.shared.GameMode
import de.fenvizo.shared.GameModeFactory
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.MapInfo

/** [Assault] as a registered game mode, built on deathmatch rules. */
object AssaultFactory : GameModeFactory {
    override val modeId = "assault"
    override val usesTeams = true

    /**
     * 30 days in seconds, long enough that the wrapped deathmatch never ends a match on time;
     * Assault keeps the real duration in the unchanged profile.
     */
    private const val NO_TIME_LIMIT_SECONDS = 2_592_000

    override fun create(profile: GameProfile, startMillis: Long, area: MapInfo?): GameMode =
        Assault(
            Deathmatch(
                profile.copy(
                    // The underlying deathmatch runs without a time limit of its own.
                    durationSeconds = NO_TIME_LIMIT_SECONDS,
                ),
                startMillis,
                teams = true,
            ),
            profile,
            startMillis,
        )
}
