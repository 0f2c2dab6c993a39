package de.fenvizo.server.modes

import de.fenvizo.shared.Circle
import de.fenvizo.shared.GameMode
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.GunId
import de.fenvizo.shared.HUNTER_TEAM
import de.fenvizo.shared.ItemOutcome
import de.fenvizo.shared.ItemUse
import de.fenvizo.shared.MapInfo
import de.fenvizo.shared.ModeEffect
import de.fenvizo.shared.PlayerPosition
import de.fenvizo.shared.PlayerState
import de.fenvizo.shared.PoiCode
import de.fenvizo.shared.PoiType
import de.fenvizo.shared.Position
import de.fenvizo.shared.RUNNER_TEAM
import de.fenvizo.shared.SupplyDrop
import de.fenvizo.shared.TeamId
import de.fenvizo.shared.largestCircleIn
import de.fenvizo.shared.metersBetween
import kotlin.random.Random
import java.util.Locale

/**
 * Running man: runners build up a shield while they keep running and lose it
 * while they stand. Hunters start after a head start and see the runners'
 * positions in periodic pings, and supply drops land on the field over time.
 * Everything else follows the Deathmatch rules.
 */
class RunningMan(
    /** The rules everything not handled here is passed on to. */
    rules: Deathmatch,
    private val profile: GameProfile,
    startMillis: Long,
    /** The map's bounds, if known; used for supply drops when the profile has no field. */
    private val area: MapInfo?,
) : GameMode by rules, Roles {

    /**
     * Hands this mode to the rules as their roles before anything else uses them.
     */
    private val rules: Deathmatch = rules.also { it.roles = this }

    /** Everything the mode does that is worth reading back later. */
    private val logLines = mutableListOf<String>()

    /**
     * Returns the lines gathered since the last call and empties the buffer, so each line is read
     * back once.
     */
    override fun drainLog(): List<String> = logLines.toList().also { logLines.clear() }

    override fun maxHealth(team: TeamId?): Int =
        if (team == RUNNER_TEAM) runnerHealth else profile.health

    override fun lives(team: TeamId?): Int? = if (team == RUNNER_TEAM) 1 else null

    /**
     * Runners carry no reserve; hunters get spare clips times the clip size, and null when that is
     * zero or less.
     */
    override fun reserve(team: TeamId?, clip: Int): Int? =
        if (team == RUNNER_TEAM) null else (profile.spareClips * clip).takeIf { it > 0 }

    override fun respawnMillis(team: TeamId?, deaths: Int): Long =
        (profile.respawnSeconds + profile.respawnStepSeconds * maxOf(0, deaths - 1)) * 1000L

    // -- shield ------------------------------------------------------------

    private var lastTickMillis = startMillis
    private val shieldBy = mutableMapOf<GunId, Double>()

    /** The runner's current shield in whole percent. */
    private fun shieldPercent(target: GunId): Int = (shieldBy[target] ?: 0.0).toInt()

    /**
     * The shield takes its percent off every hit and the rest is rounded up,
     * so a shielded hit always deals at least 1.
     */
    override fun absorb(target: GunId, amount: Int, nowMillis: Long): Int {
        val guard = shieldPercent(target)
        // Rounds the unshielded share up, so a shield below 100 % never takes a hit to zero.
        // Example: 7 damage at 30 % gives (7*70+99)/100 = 5; 1 damage at 90 % still gives 1.
        val taken = if (guard == 0) amount else maxOf(1, (amount * (100 - guard) + 99) / 100)
        val runner = rules.states().find { it.gunId == target }?.team == RUNNER_TEAM
        if (runner) logLines += "Hit on runner ${target.value}: $amount -> $taken (shield $guard %)"
        return taken
    }

    private val fixes = mutableMapOf<GunId, Fix>()

    /** Remember the fix and measure the speed from it before the rules get the position. */
    override fun onPosition(gunId: GunId, position: Position, nowMillis: Long) {
        fixes[gunId] = Fix(position, nowMillis)
        measureSpeed(gunId, position, nowMillis)
        rules.onPosition(gunId, position, nowMillis)
    }

    /**
     * Speeds measured from the positions themselves, over at least
     * [DERIVE_MIN_MILLIS]; a move within the fixes' accuracy counts as
     * standing still.
     */
    private val derived = mutableMapOf<GunId, Float>()
    private val anchors = mutableMapOf<GunId, Fix>()

    private fun measureSpeed(gunId: GunId, position: Position, nowMillis: Long) {
        val anchor = anchors[gunId]
        if (anchor == null) {
            anchors[gunId] = Fix(position, nowMillis)
            return
        }
        // The anchor is kept until at least three seconds have passed, so fast fixes are measured
        // against an older point instead of each other.
        if (nowMillis - anchor.atMillis < DERIVE_MIN_MILLIS) return
        val moved = metersBetween(
            anchor.position.latitude, anchor.position.longitude,
            position.latitude, position.longitude,
        )
        val seconds = (nowMillis - anchor.atMillis) / 1000f
        val noise = maxOf(anchor.position.accuracyMeters, position.accuracyMeters)
        // A move no larger than the worse accuracy of the two fixes is taken as zero speed.
        // Example: 8 m in 4 s with ±10 m accuracy counts as standing.
        derived[gunId] = if (moved <= noise) 0f else (moved / seconds).toFloat()
        // The anchor moves on only after a measurement, so the next one spans a fresh interval.
        anchors[gunId] = Fix(position, nowMillis)
    }

    /**
     * A runner is running when their fix is fresh, flagged as moving and fast
     * enough - by the speed the phone reports, otherwise by the speed measured
     * from the positions. Without any speed the runner counts as standing.
     */
    internal fun running(gunId: GunId, nowMillis: Long): Boolean {
        val fix = fixes[gunId] ?: return false
        if (nowMillis - fix.atMillis > REPORT_MAX_AGE_MILLIS) return false
        // An unknown motion flag counts as not moving, same as false.
        if (fix.position.moving != true) return false
        // The phone's speed wins over the measured one; with neither, the runner counts as
        // standing.
        val speed = fix.position.speedMetersPerSecond ?: derived[gunId] ?: return false
        // The profile speed is at least 1 km/h, and dividing by 3.6 turns km/h into m/s. Example:
        // 8 km/h needs about 2.22 m/s.
        return speed >= maxOf(profile.runnerSpeedKmh, 1) / 3.6f
    }

    /** Last seen state of the runner, for the periodic status line. */
    private val lastRunning = mutableMapOf<GunId, Boolean>()
    private var nextStatusLogMillis = 0L

    /** The fix behind the pace decision in plain words, for the mode log. */
    private fun paceOf(gunId: GunId, nowMillis: Long): String {
        val fix = fixes[gunId] ?: return "no fix yet"
        val age = (nowMillis - fix.atMillis) / 1000f
        val reported = fix.position.speedMetersPerSecond
        val measured = derived[gunId]
        val speed = reported ?: measured
        val rate = if (speed != null) "%.1f km/h".format(Locale.ROOT, speed * 3.6f) else "unknown"
        val source = when {
            reported != null -> "phone"
            measured != null -> "measured"
            else -> "none"
        }
        val moving = when (fix.position.moving) {
            true -> "yes"
            false -> "no"
            null -> "unknown"
        }
        return "fix %.1f s old (±%d m), speed %s (%s), motion %s".format(
            Locale.ROOT, age, fix.position.accuracyMeters.toInt(), rate, source, moving,
        )
    }

    private fun runnerStates() = rules.states().filter { it.team == RUNNER_TEAM && !it.spectator }

    /** Drain or fill every runner's shield for the time since the last tick. */
    private fun updateShield(nowMillis: Long): Boolean {
        // Clamped so a stalled or backwards clock neither drains nor fills more than five seconds'
        // worth in one tick; a negative gap counts as zero.
        val seconds = (nowMillis - lastTickMillis).coerceIn(0, MAX_STEP_MILLIS) / 1000.0
        lastTickMillis = nowMillis
        var changed = false
        for (state in runnerStates()) {
            val before = shieldBy[state.gunId] ?: 0.0
            // A dead runner's shield drops to zero within this step.
            val rate = when {
                // Picks the rate that empties the shield exactly over this step; the floor on
                // seconds keeps a zero-length step from dividing by zero.
                !state.alive -> -before / maxOf(seconds, 1e-9)
                running(state.gunId, nowMillis) -> SHIELD_UP
                else -> -SHIELD_DOWN
            }
            // Clamped to the profile's maximum, so running past it and standing at zero change
            // nothing.
            val updated = (before + rate * seconds).coerceIn(0.0, profile.shieldMaxPercent.toDouble())
            shieldBy[state.gunId] = updated
            // Only a change in the whole percent counts, since that is all the phones are shown.
            if (updated.toInt() != before.toInt()) changed = true
            val isRunning = state.alive && running(state.gunId, nowMillis)
            // put returns the previous value, so the first sighting of a runner compares against
            // null and always logs once.
            val becameRunning = lastRunning.put(state.gunId, isRunning) != isRunning
            if (becameRunning || nowMillis >= nextStatusLogMillis) {
                val how = when {
                    isRunning -> "running"
                    else -> "standing"
                }
                logLines += "Runner ${state.gunId.value}: $how, ${paceOf(state.gunId, nowMillis)}, shield ${updated.toInt()} %"
            }
        }
        // Set after the loop so every runner gets its periodic line in the same tick.
        if (nowMillis >= nextStatusLogMillis) nextStatusLogMillis = nowMillis + STATUS_LOG_MILLIS
        return changed
    }

    // -- ping ---------------------------------------------------------------

    private val releaseMillis = startMillis + profile.headStartSeconds * 1000L

    private var nextPingMillis = releaseMillis + PING_MILLIS

    private var snapshots: List<PlayerPosition> = emptyList()

    private var shownUntilMillis = 0L

    override fun pinged(): List<PlayerPosition> = snapshots

    /** Emit a ping now if one is due, and report whether the broadcast changed. */
    private fun ping(nowMillis: Long): Boolean {
        // Taking the ping down is itself a change the phones have to hear about.
        if (snapshots.isNotEmpty() && nowMillis >= shownUntilMillis) {
            snapshots = emptyList()
            return true
        }
        if (nowMillis < nextPingMillis) return false
        // The next ping is timed from now, not from the schedule, so a late tick pushes later
        // pings back.
        nextPingMillis = nowMillis + PING_MILLIS
        // Only living runners whose fix is at most six seconds old are shown; a runner without a
        // fix is left out.
        val fed = runnerStates().filter { it.alive }.mapNotNull { state ->
            fixes[state.gunId]
                ?.takeIf { nowMillis - it.atMillis <= PING_MAX_AGE_MILLIS }
                ?.let { PlayerPosition(state.gunId, it.position, nowMillis) }
        }
        snapshots = fed
        shownUntilMillis = nowMillis + PING_SHOW_MILLIS
        logLines += if (fed.isEmpty()) "Ping skipped: no living runner with a fresh fix"
        else "Ping: the hunters see ${fed.size} runner(s) for 2 s"
        // An empty ping still restarts the interval but reports no change, since the broadcast
        // stays empty.
        return fed.isNotEmpty()
    }

    // -- supply drops ---------------------------------------------------------

    private val dropRandom = Random(startMillis + 1)

    private val drops = mutableListOf<SupplyDrop>()

    override fun drops(): List<SupplyDrop> = drops.toList()

    private var nextDropId = 1

    private var nextDropMillis = startMillis + FIRST_DROP_MILLIS

    /**
     * A supply drop can only be looted once it has landed, and is gone once
     * looted; every other code goes to the rules.
     */
    override fun useItem(gunId: GunId, code: PoiCode, nowMillis: Long): ItemUse {
        // Only loot boxes whose id starts with DROP are treated as supply drops; all others go
        // straight to the rules.
        if (code.type == PoiType.LOOT_BOX && code.id?.startsWith("DROP") == true) {
            val drop = drops.find { it.id == code.id }
            // A drop that is gone or still falling is refused without asking the rules.
            if (drop == null || !drop.landed(nowMillis)) {
                return ItemUse(ItemOutcome.UNSUPPORTED)
            }
            val result = rules.useItem(gunId, code, nowMillis)
            // Removed only when the rules report it looted, so a failed use leaves the drop on the
            // field.
            if (result.outcome == ItemOutcome.LOOTED) drops.remove(drop)
            return result
        }
        return rules.useItem(gunId, code, nowMillis)
    }

    /**
     * Where drops may land: the largest circle in the profile's field, else
     * the map bounds, else a circle around every known fix. Null when none of
     * these is known.
     */
    private fun dropArea(): Circle? {
        largestCircleIn(profile.field)?.let { return it }
        area?.let { map ->
            val latitude = (map.south + map.north) / 2
            val longitude = (map.west + map.east) / 2
            // The radius runs from the centre to the north-east corner, so the circle covers the
            // whole box.
            return Circle(latitude, longitude, metersBetween(latitude, longitude, map.north, map.east))
        }
        val seen = fixes.values.map { it.position }
        if (seen.isEmpty()) return null
        val latitude = seen.map { it.latitude }.average()
        val longitude = seen.map { it.longitude }.average()
        val reach = seen.maxOf { metersBetween(latitude, longitude, it.latitude, it.longitude) }
        // Built from fixes, the area grows 50 m past the farthest fix and is never smaller than
        // 150 m.
        return Circle(latitude, longitude, maxOf(reach + MARGIN_METERS, MIN_AREA_METERS))
    }

    private fun randomPoint(area: Circle): Pair<Double, Double> {
        // sqrt makes the points spread evenly over the area instead of piling
        // up in its middle the way a plain distance draw would.
        val reach = area.radiusMeters * DROP_AREA * Math.sqrt(dropRandom.nextDouble())
        val bearing = dropRandom.nextDouble() * 2.0 * Math.PI
        val northing = reach * kotlin.math.cos(bearing)
        val easting = reach * kotlin.math.sin(bearing)
        val latitude = area.latitude + northing / METERS_PER_DEGREE
        val longitude = area.longitude +
            easting / (METERS_PER_DEGREE * kotlin.math.cos(Math.toRadians(area.latitude)))
        return latitude to longitude
    }

    private fun dropDue(nowMillis: Long): Boolean {
        if (nowMillis < nextDropMillis) return false
        // The timer moves on even when no drop is placed, so a full field or unknown area waits a
        // whole interval before trying again.
        nextDropMillis = nowMillis + DROP_EVERY_MILLIS
        // At most three drops at once, counting ones still falling and ones not yet looted.
        if (drops.size >= MAX_DROPS) return false
        val area = dropArea() ?: return false
        val (latitude, longitude) = randomPoint(area)
        drops += SupplyDrop(
            id = "DROP${nextDropId++}",
            latitude = latitude,
            longitude = longitude,
            landsAtMillis = nowMillis + FALL_MILLIS,
        )
        return true
    }

    /**
     * Integer arithmetic rounds down. Example: 100 health at 75 % gives 75.
     */
    private val runnerHealth = profile.health * profile.runnerHealthPercent / 100

    private val locked = mutableSetOf<GunId>()

    override fun addPlayer(gunId: GunId, team: TeamId?, nowMillis: Long): List<ModeEffect> {
        val effects = rules.addPlayer(gunId, team, nowMillis)
        // Only hunters joining before the head start ends are locked; for them the gun unblock the
        // rules send is swapped for a block.
        if (team != HUNTER_TEAM || nowMillis >= releaseMillis) return effects
        locked += gunId
        // Other effects from the rules pass through unchanged.
        return effects.map { if (it is ModeEffect.UnblockGun) ModeEffect.BlockGun(gunId) else it }
    }

    /** No hit counts while the shooter or the target is still locked in the head start. */
    override fun onHit(shooter: GunId, target: GunId, nowMillis: Long, weaponId: Int?): List<ModeEffect> =
        if (shooter in locked || target in locked) emptyList()
        else rules.onHit(shooter, target, nowMillis, weaponId)

    override fun onGrenadeHit(owner: GunId?, target: GunId, nowMillis: Long): List<ModeEffect> =
        if (target in locked) emptyList() else rules.onGrenadeHit(owner, target, nowMillis)

    override fun removePlayer(gunId: GunId, nowMillis: Long): List<ModeEffect> {
        // Removing a player also unlocks them, so a later release does not unblock a gun that has
        // left.
        locked -= gunId
        return rules.removePlayer(gunId, nowMillis)
    }

    override fun onTick(nowMillis: Long): List<ModeEffect> {
        val effects = rules.onTick(nowMillis).toMutableList()
        // Releases every locked hunter at once with a full clip and tells the phones the state
        // changed.
        if (locked.isNotEmpty() && nowMillis >= releaseMillis) {
            for (gunId in locked) {
                effects += ModeEffect.UnblockGun(gunId, profile.clipSize)
            }
            logLines += "Head start over: ${locked.size} hunter(s) released"
            locked.clear()
            effects += ModeEffect.StateChanged
        }
        // Each of these runs on every tick, so the shield, ping and drop timers all advance even
        // when an earlier one changed something.
        val shieldChanged = updateShield(nowMillis)
        val pinged = ping(nowMillis)
        val dropped = dropDue(nowMillis)
        if (shieldChanged || pinged || dropped) effects += ModeEffect.StateChanged
        return effects
    }

    override fun states(): List<PlayerState> =
        rules.states().map { state ->
            when {
                // Runners show their current shield.
                state.team == RUNNER_TEAM -> state.copy(shieldPercent = shieldPercent(state.gunId))
                // Locked hunters show when their head start ends.
                state.gunId in locked -> state.copy(lockedUntilMillis = releaseMillis)
                else -> state
            }
        }

    /** The hunters win once every runner is eliminated; null without any runner. */
    override fun winnerTeam(): TeamId? {
        // Spectators are left out, so a game with only spectating runners has no winner.
        val runner = rules.states().filter { it.team == RUNNER_TEAM && !it.spectator }
        if (runner.isEmpty()) return null
        return if (runner.all { it.eliminated }) HUNTER_TEAM else RUNNER_TEAM
    }

    private class Fix(val position: Position, val atMillis: Long)

    companion object {
        /** Longest time step a single tick applies to the shields. */
        private const val MAX_STEP_MILLIS = 5_000L

        /**
         * The shortest span a speed is measured over. A fix pair any shorter
         * is mostly the jitter of the line drawn between them.
         */
        private const val DERIVE_MIN_MILLIS = 3_000L

        /** Meters added around the known fixes when no real area is known. */
        private const val MARGIN_METERS = 50.0

        /** Smallest radius of a drop area built from the fixes. */
        private const val MIN_AREA_METERS = 150.0

        /** Share of the area's radius that drops may land within. */
        private const val DROP_AREA = 0.8

        /** Meters per degree of latitude, more than good enough at field scale. */
        private const val METERS_PER_DEGREE = 111_320.0

        /** Interval of the runner status lines in the mode log. */
        private const val STATUS_LOG_MILLIS = 5_000L

        /** How fresh a runner's fix must be to reach the hunters in a ping. */
        private const val PING_MAX_AGE_MILLIS = 6_000L

        /** How fresh a runner's fix must be to count as running. */
        const val REPORT_MAX_AGE_MILLIS = 6_000L

        /** Time between two pings. */
        const val PING_MILLIS = 10_000L

        /** How long the hunters see a ping. */
        const val PING_SHOW_MILLIS = 2_000L

        /** Shield percent gained per second of running. */
        const val SHIELD_UP = 1.0

        /** Shield percent lost per second of standing. */
        const val SHIELD_DOWN = 2.0

        /** Time from the start to the first drop. */
        const val FIRST_DROP_MILLIS = 60_000L

        /** Time between two drops. */
        const val DROP_EVERY_MILLIS = 90_000L

        /** Time a drop takes to land. */
        const val FALL_MILLIS = 30_000L

        /** Most drops on the field at once. */
        const val MAX_DROPS = 3
    }
}
