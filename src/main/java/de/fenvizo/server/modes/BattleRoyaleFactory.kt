/*
 * Registers battle royale under "br" as a free-for-all deathmatch wrapped in BattleRoyale, passing
 * on the map area used for the starting circle.
 */
package de.fenvizo.server.modes

import de.fenvizo.shared.GameMode
import de.fenvizo.shared.GameModeFactory
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.MapInfo
import de.fenvizo.shared.normalized

/** [BattleRoyale] as a registered game mode, built on deathmatch rules. */
object BattleRoyaleFactory : GameModeFactory {
    override val modeId = "br"

    override fun create(profile: GameProfile, startMillis: Long, area: MapInfo?): GameMode {
        // Both layers get this same normalized profile rather than the raw one.
        val effective = profile.normalized()
        return BattleRoyale(
            Deathmatch(effective, startMillis, teams = false),
            effective,
            startMillis,
            area,
        )
    }
}
