package de.fenvizo.server.modes

import de.fenvizo.shared.BlasterKind
import de.fenvizo.shared.ControlPoint
import de.fenvizo.shared.EndReason
import de.fenvizo.shared.GameMode
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.GunId
import de.fenvizo.shared.ItemOutcome
import de.fenvizo.shared.ItemUse
import de.fenvizo.shared.MapPoi
import de.fenvizo.shared.ModeEffect
import de.fenvizo.shared.PlayerState
import de.fenvizo.shared.PoiCode
import de.fenvizo.shared.PoiType
import de.fenvizo.shared.Position
import de.fenvizo.shared.TeamId
import de.fenvizo.shared.TeamScore
import de.fenvizo.shared.Zone

/**
 * Runs the map's control points on top of the normal Deathmatch rules: using a control point's item
 * captures it for the player's team, and every second each held point scores one for its team.
 * The first team to reach the win score ends the round.
 */
class Domination(
    private val rules: Deathmatch,
    private val profile: GameProfile,
    startMillis: Long,
) : GameMode by rules {
    /** The control-point codes actually in play, capped at [GameProfile.controlPoints]. */
    private val names: List<String> = PoiCode.CONTROL_POINTS.take(profile.controlPoints)

    /** Current owner of each control point; entries appear only once captured. */
    private val owners = mutableMapOf<String, TeamId>()

    /** Where each point was first captured — the fallback marker position when there's no placed POI. */
    private val places = mutableMapOf<String, Position>()

    /** The map's placed control-point POIs, by code, for names + coordinates. */
    private val placed: Map<String, MapPoi> = profile.pois
        .mapNotNull { p -> PoiCode.parse(p.code)?.takeIf { it.type == PoiType.CONTROL_POINT }?.id?.let { it to p } }
        .toMap()

    /** Each player's last reported position, recorded as a point's place when they capture it. */
    private val positions = mutableMapOf<GunId, Position>()

    /**
     * Domination points per team, separate from Deathmatch scoring; teams with no held point have
     * no entry and report 0.
     */
    private val scores = mutableMapOf<TeamId, Int>()
    private var nextScoreMillis = startMillis + SCORE_MILLIS
    private var ended = false

    override fun addPlayer(gunId: GunId, team: TeamId?, nowMillis: Long): List<ModeEffect> = rules.addPlayer(gunId, team, nowMillis)

    override fun setWeapon(gunId: GunId, kind: BlasterKind?, weaponId: Int) = rules.setWeapon(gunId, kind, weaponId)

    override fun removePlayer(gunId: GunId, nowMillis: Long): List<ModeEffect> = rules.removePlayer(gunId, nowMillis)

    override fun onHit(shooter: GunId, target: GunId, nowMillis: Long, weaponId: Int?): List<ModeEffect> =
        rules.onHit(shooter, target, nowMillis, weaponId)

    override fun onGrenadeHit(owner: GunId?, target: GunId, nowMillis: Long): List<ModeEffect> =
        rules.onGrenadeHit(owner, target, nowMillis)

    override fun onPosition(gunId: GunId, position: Position, nowMillis: Long) {
        positions[gunId] = position
        rules.onPosition(gunId, position, nowMillis)
    }

    override fun states(): List<PlayerState> = rules.states()

    override fun onReload(gunId: GunId, rounds: Int) = rules.onReload(gunId, rounds)

    override fun onTick(nowMillis: Long): List<ModeEffect> {
        val effects = rules.onTick(nowMillis).toMutableList()
        // Once the round has ended, or the Deathmatch rules end it this tick, no more points are
        // scored, so a second EndGame is never emitted.
        if (ended || effects.any { it is ModeEffect.EndGame }) { ended = true; return effects }
        // Catches up every whole second missed since the last tick: a tick arriving 2.5 s late
        // scores two or three rounds, never skips them.
        while (nowMillis >= nextScoreMillis) {
            nextScoreMillis += SCORE_MILLIS
            // Each held point adds one to its owner, so a team holding two points gains 2 per
            // second.
            for (owner in owners.values) scores.merge(owner, 1) { a, b -> a + b }
            if (owners.isNotEmpty()) effects += ModeEffect.StateChanged
            // More than one team can cross the win score in the same second; the round still ends
            // once, and the winner is decided by the highest score.
            if (scores.values.any { it >= profile.scoreToWin }) {
                ended = true
                effects += ModeEffect.EndGame(EndReason.WIN_CONDITION)
                break
            }
        }
        return effects
    }

    override fun zone(): Zone? = rules.zone()

    override fun drainLog(): List<String> = rules.drainLog()

    /** Every configured point, owned or not, with its owning team and coordinates. */
    override fun controlPoints(): List<ControlPoint> = names.map { name ->
        val poi = placed[name]
        val at = places[name]
        ControlPoint(name = name, owner = owners[name], latitude = poi?.latitude ?: at?.latitude, longitude = poi?.longitude ?: at?.longitude)
    }

    /**
     * Team list comes from Deathmatch, but the score shown is the Domination tally.
     */
    override fun teamScores(): List<TeamScore> = rules.teamScores().map { it.copy(points = scores[it.team] ?: 0) }

    override fun winnerTeam(): TeamId? {
        val top = scores.values.maxOrNull() ?: return null
        // A tie for the top score yields no winner, as does a round where no point was ever held.
        return scores.filterValues { it == top }.keys.singleOrNull()
    }

    override fun useItem(gunId: GunId, code: PoiCode, nowMillis: Long): ItemUse {
        if (code.type != PoiType.CONTROL_POINT) return rules.useItem(gunId, code, nowMillis)
        val id = code.id
        val player = rules.states().firstOrNull { it.gunId == gunId }
        val team = player?.team
        // A player who is unknown or has no team cannot capture, and neither can anyone after the
        // round ends.
        if (ended || player == null || team == null) return ItemUse(ItemOutcome.NOT_RUNNING)
        if (id == null || id !in names) return ItemUse(ItemOutcome.UNSUPPORTED)
        if (!player.alive) return ItemUse(ItemOutcome.OUT)
        // Re-using a point your team already holds changes nothing and keeps its recorded place.
        if (owners[id] == team) return ItemUse(ItemOutcome.FULL) // already yours
        owners[id] = team // captured
        // Only the first capture records a place, so the fallback marker does not move when a
        // point changes hands; a player with no reported position leaves it unset.
        positions[gunId]?.let { places.putIfAbsent(id, it) }
        return ItemUse(ItemOutcome.CAPTURED)
    }

    private companion object {
        const val SCORE_MILLIS = 1_000L
    }
}
