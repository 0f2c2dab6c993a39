package de.fenvizo.server.modes

import de.fenvizo.shared.AssaultState
import de.fenvizo.shared.ControlPoint
import de.fenvizo.shared.EndReason
import de.fenvizo.shared.GameMode
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.GunId
import de.fenvizo.shared.ItemOutcome
import de.fenvizo.shared.ItemUse
import de.fenvizo.shared.ModeEffect
import de.fenvizo.shared.PoiCode
import de.fenvizo.shared.PoiKind
import de.fenvizo.shared.PoiType
import de.fenvizo.shared.Position
import de.fenvizo.shared.TeamId
import de.fenvizo.shared.TeamScore
import de.fenvizo.shared.VirtualPois

/**
 * Control-point assault. The arena is an ordered chain of control points. The attackers must
 * capture the points one after another before the timer runs out; the defenders win by holding
 * out. Attackers on the active point with no defenders on it charge its progress, faster with
 * more attackers; otherwise the progress stays where it is.
 *
 * With two or more points, teams spawn at points: the defenders at the active point, the attackers
 * at the point they captured last.
 *
 * When time runs out while attackers are on the point, the match goes into overtime instead of
 * ending on the clock; overtime ends once the point has been clear of attackers for
 * [OVERTIME_GRACE_MILLIS], and the defenders win.
 *
 * Presence on a point is either a position inside its virtual circle or a recent QR scan of it.
 * All other rules are delegated to [Deathmatch].
 */
class Assault(
    private val rules: Deathmatch,
    private val profile: GameProfile,
    startMillis: Long,
) : GameMode by rules {
    /** The chain in capture order. */
    private val names = PoiCode.CONTROL_POINTS.take(profile.controlPoints)
    /**
     * Team ids are taken as 0 and 1: the defenders are whichever of the two the attackers are not,
     * so an assaultAttackers value outside 0..1 yields a defender id below 0 or above 1.
     */
    private val attackers = TeamId(profile.assaultAttackers)
    private val defenders = TeamId(1 - profile.assaultAttackers)

    /** Placed control-point PoIs by point name. */
    private val placed = profile.pois
        .mapNotNull { poi -> PoiCode.parse(poi.code)?.takeIf { it.type == PoiType.CONTROL_POINT }?.id?.let { it to poi } }
        .toMap()

    /** First scan position per point, used where no PoI is placed. */
    private val places = mutableMapOf<String, Position>()

    private val positions = mutableMapOf<GunId, Position>()
    private val inCircle = mutableSetOf<GunId>()

    /** Live QR presence: gunId -> scanned point and until when. */
    private val scanned = mutableMapOf<GunId, Pair<String, Long>>()

    /** Spawning at points needs at least two points. */
    private val spawns = names.size >= 2

    /** [captured] is the index of the point the attackers capture next; [names].size means they
     *  hold all of them. With point spawns the first point is the attackers' base and counts as
     *  captured from the start. */
    private val start = if (spawns) 1 else 0
    private var captured = start

    private var endMillis = startMillis + profile.durationSeconds * 1000L
    private var overtime = false
    private var ended = false
    private var winner: TeamId? = null

    private var attackersOn = 0
    private var defendersOn = 0
    private var progress = 0f
    private var lastTickMillis = startMillis

    /** Start of the CURRENT all-clear spell during overtime; null when not all clear. */
    private var clearSinceMillis: Long? = null

    init {
        // The delegated rules need to know whether to send dead players to point spawns.
        rules.pointSpawns = spawns
    }

    /** The capture point ahead; null once the attackers hold them all and the match is over. */
    private val active: String? get() = names.getOrNull(captured)

    /** The team spawning at [point]: the defenders at the active point. */
    private fun spawnTeamOf(point: String) = if (spawns && point == active) defenders else null

    /** Spawn point of [team]: defenders at the active point, attackers at the last captured one. */
    private fun spawnOf(team: TeamId?): String? = when {
        !spawns -> null
        // With point spawns, captured starts at 1 and only grows, so captured - 1 is never below
        // zero here.
        team == attackers -> names[captured - 1]
        team == defenders -> active
        else -> null
    }

    override fun onPosition(gunId: GunId, position: Position, nowMillis: Long) {
        positions[gunId] = position
        rules.onPosition(gunId, position, nowMillis)
    }

    override fun useItem(gunId: GunId, code: PoiCode, nowMillis: Long): ItemUse {
        if (code.type != PoiType.CONTROL_POINT) return rules.useItem(gunId, code, nowMillis)
        val me = rules.states().firstOrNull { it.gunId == gunId }
        val index = code.id?.let { names.indexOf(it) } ?: -1
        // Scans by players without a state or a team, or after the end, are refused before the
        // chain is checked.
        if (ended || me == null || me.team == null) return ItemUse(ItemOutcome.NOT_RUNNING)
        // A code outside this match's chain is not supported.
        if (index < 0) return ItemUse(ItemOutcome.UNSUPPORTED)
        return when {
            // Dead players scanning their own spawn point respawn there.
            !me.alive && names[index] == spawnOf(me.team) -> rules.arrivedAtSpawn(gunId, nowMillis)
            // Dead players at any other point are at the wrong base.
            !me.alive && spawns -> ItemUse(ItemOutcome.WRONG_BASE)
            // Without point spawns, dead players stay out.
            !me.alive -> ItemUse(ItemOutcome.OUT)
            // Alive at the own spawn point: refill there.
            index < captured && names[index] == spawnOf(me.team) ->
                rules.refillAtSpawn(gunId, code, nowMillis)
            // An already captured point that is not the own spawn: nothing to do.
            index < captured -> ItemUse(ItemOutcome.FULL)
            // Points beyond the active one are locked.
            index > captured -> ItemUse(ItemOutcome.LOCKED)
            else -> {
                // A scan counts as presence on the point for QR_PRESENCE_MILLIS.
                scanned[gunId] = names[index] to (nowMillis + QR_PRESENCE_MILLIS)
                // The first known fix locates a point that has no placed PoI.
                positions[gunId]?.let { fix -> places.putIfAbsent(names[index], fix) }
                // The spawning team refills at the active point.
                if (me.team == spawnTeamOf(names[index])) {
                    val refill = rules.refillAtSpawn(gunId, code, nowMillis)
                    // Any outcome other than REFILLED falls through to ON_POINT, so the scan still
                    // reports presence; the presence entry above is already recorded either way.
                    if (refill.outcome == ItemOutcome.REFILLED) return refill
                }
                ItemUse(ItemOutcome.ON_POINT)
            }
        }
    }

    /**
     * Living players on the active point, by team: inside its virtual circle with an accurate fix,
     * or holding a live QR scan for it. Current circle membership is passed on to
     * [VirtualPois.inside].
     */
    private fun present(nowMillis: Long): Map<TeamId, List<GunId>> {
        // Once all points are captured no one is counted as present.
        val point = active ?: return emptyMap()
        val circle = placed[point]?.takeIf { it.kind == PoiKind.VIRTUAL }
        val living = rules.states().filter { it.alive && !it.eliminated && it.team != null }
        val on = mutableListOf<Pair<TeamId, GunId>>()
        for (player in living) {
            val position = positions[player.gunId]
            val inside = circle != null && position != null && VirtualPois.accurate(position) &&
                VirtualPois.inside(
                    circle.latitude, circle.longitude, circle.radiusMeters,
                    position, wasInside = player.gunId in inCircle,
                )
            // Membership is rewritten for every living player on every pass, so the next inside()
            // call sees this tick's result and can apply different enter and leave bounds.
            if (inside) inCircle += player.gunId else inCircle -= player.gunId
            val scan = scanned[player.gunId]
            val held = scan != null && scan.first == point && scan.second > nowMillis
            // Either a circle hit or a live scan of this same point is enough; a scan of another
            // point does not count.
            if (!inside && !held) continue
            on += checkNotNull(player.team) to player.gunId
        }
        return on.groupBy({ it.first }, { it.second })
    }

    override fun onTick(nowMillis: Long): List<ModeEffect> {
        val effects = rules.onTick(nowMillis).toMutableList()
        // Once ended, only the delegated effects pass through; progress, time and capture state
        // stay frozen.
        if (ended) return effects
        // The underlying rules ended the match.
        if (effects.any { it is ModeEffect.EndGame }) {
            ended = true
            // When the delegated rules end the match, their winner is taken over instead of
            // deciding one here.
            winner = rules.winnerTeam()
            return effects
        }
        // A clock that steps backwards counts as no elapsed time, so progress never shrinks from a
        // negative dt.
        val dtMillis = (nowMillis - lastTickMillis).coerceAtLeast(0)
        lastTickMillis = nowMillis
        // With every point captured there is nothing to charge, but the delegated effects are
        // still returned.
        val point = active ?: return effects

        val on = present(nowMillis)
        val attackingHere = on[attackers].orEmpty()
        val newAttackers = attackingHere.size
        val newDefenders = on[defenders].orEmpty().size
        var changed = newAttackers != attackersOn || newDefenders != defendersOn
        attackersOn = newAttackers
        defendersOn = newDefenders

        // Progress advances only while attackers are on the point and no defenders are;
        // otherwise it stays where it is.
        if (attackersOn > 0 && defendersOn == 0) {
            val before = progress
            // Example: captureSeconds 30 and two attackers over a 500 ms tick add 500 / 30000 *
            // 1.5 = 0.025.
            progress += dtMillis / (profile.captureSeconds * 1000f) * speed(attackersOn)
            // Only crossing a 1/PROGRESS_STEPS boundary marks a change. With captureSeconds 60 and
            // one attacker, a 1 s tick adds 1/60, so a change fires about every 3 s, when progress
            // passes 0.05, 0.10 and so on.
            if ((progress * PROGRESS_STEPS).toInt() != (before * PROGRESS_STEPS).toInt()) changed = true
        }

        if (progress >= 1f) {
            captured++
            progress = 0f
            changed = true
            // Progress only grows in the block above, where attackersOn > 0, and is reset after
            // each capture, so reaching 1 means attackingHere is not empty this tick.
            effects += ModeEffect.Captured(attackingHere.first(), PoiCode(PoiType.CONTROL_POINT, point))
            if (captured == names.size) {
                ended = true
                winner = attackers
                effects += ModeEffect.StateChanged
                effects += ModeEffect.EndGame(EndReason.WIN_CONDITION)
                return effects
            }
            // Each capture adds bonus time and resets overtime.
            endMillis += profile.bonusSeconds * 1000L
            overtime = false
            clearSinceMillis = null
        }

        if (nowMillis >= endMillis) {
            val over = if (attackersOn > 0) {
                if (!overtime) changed = true
                overtime = true
                // Attackers back on the point restart the clear spell, so the grace must pass
                // without interruption.
                clearSinceMillis = null
                false // attackers on the point at time-up: overtime
            } else if (overtime) {
                // Overtime ends once the point has been clear of attackers long enough.
                val since = clearSinceMillis ?: nowMillis.also { clearSinceMillis = it }
                nowMillis - since >= OVERTIME_GRACE_MILLIS
            } else true // time is up with no attackers on the point.
            if (over) {
                // Time ran out: the defenders win.
                ended = true
                winner = defenders
                effects += ModeEffect.StateChanged
                effects += ModeEffect.EndGame(EndReason.TIME_UP)
                return effects
            }
        }

        if (changed) effects += ModeEffect.StateChanged
        return effects
    }

    /**
     * Points before captured belong to the attackers, the rest to the defenders. A placed PoI's
     * location wins over the first scan position.
     */
    override fun controlPoints(): List<ControlPoint> = names.mapIndexed { i, name ->
        ControlPoint(
            name = name,
            owner = if (i < captured) attackers else defenders,
            latitude = placed[name]?.latitude ?: places[name]?.latitude,
            longitude = placed[name]?.longitude ?: places[name]?.longitude,
        )
    }

    override fun assault() = AssaultState(
        attackers = attackers,
        defenders = defenders,
        points = names,
        captured = captured,
        progress = progress.coerceIn(0f, 1f),
        attackersOn = attackersOn,
        defendersOn = defendersOn,
        endMillis = endMillis,
        overtime = overtime,
        spawns = spawns,
    )

    override fun teamScores(): List<TeamScore> = rules.teamScores().map {
        // With point spawns the attackers' base counts as captured from the start, so it is
        // subtracted and captures counts only points actually taken.
        if (it.team == attackers) it.copy(points = captured - start) else it
    }

    override fun winnerTeam() = winner

    companion object {
        /** Progress steps whose crossing counts as a state change. */
        const val PROGRESS_STEPS = 20

        /** How long a QR scan counts as presence on the point. */
        const val QR_PRESENCE_MILLIS = 10_000L

        /** How long the point must stay clear of attackers to end an overtime. */
        const val OVERTIME_GRACE_MILLIS = 3_000L

        /**
         * Capture speed by attackers on the point: one is the base pace, two 1.5x, three or more
         * double.
         */
        fun speed(attackersOn: Int): Float = when {
            // Zero or fewer attackers give no speed; onTick only calls this with at least one.
            attackersOn <= 0 -> 0f
            attackersOn == 1 -> 1f
            attackersOn == 2 -> 1.5f
            else -> 2f
        }
    }
}
