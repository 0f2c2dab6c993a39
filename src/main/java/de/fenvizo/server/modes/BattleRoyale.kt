package de.fenvizo.server.modes

import de.fenvizo.shared.AssaultState
import de.fenvizo.shared.BlasterKind
import de.fenvizo.shared.Circle
import de.fenvizo.shared.ControlPoint
import de.fenvizo.shared.GameMode
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.GunId
import de.fenvizo.shared.ItemOutcome
import de.fenvizo.shared.ItemUse
import de.fenvizo.shared.MapInfo
import de.fenvizo.shared.ModeEffect
import de.fenvizo.shared.PlayerPosition
import de.fenvizo.shared.PlayerState
import de.fenvizo.shared.PoiCode
import de.fenvizo.shared.PoiType
import de.fenvizo.shared.Position
import de.fenvizo.shared.Strike
import de.fenvizo.shared.SupplyDrop
import de.fenvizo.shared.TeamFlag
import de.fenvizo.shared.TeamId
import de.fenvizo.shared.TeamScore
import de.fenvizo.shared.Zone
import de.fenvizo.shared.ZoneHazard
import de.fenvizo.shared.largestCircleIn
import de.fenvizo.shared.metersBetween

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Battle royale: a shrinking safe zone over one field.
 *
 * The starting circle is the largest circle inscribed in the profile's field
 * ([largestCircleIn]). Without one it falls back to a circle around the map area, and
 * to a circle around the reported player positions when there is not even that.
 *
 * After a grace period of [GRACE_SHARE] of the match, the zone shrinks in [PHASES]
 * equal steps. Each phase's target circle lies inside the previous one, offset from its
 * centre by a random share of at least [MIN_OFFSET_SHARE] of the radius difference.
 *
 * Every [ZONE_TICK_MILLIS], everybody whose position is at most [POSITION_MAX_AGE_MILLIS]
 * old, who is outside the zone and not shielded takes the current phase's damage.
 * Players joining after the start only spectate.
 */
class BattleRoyale(
    private val rules: Deathmatch,
    profile: GameProfile,
    private val startMillis: Long,
    area: MapInfo?,
) : GameMode by rules {

    /**
     * With a 600 s match: grace ends 120 s in, and each of the 4 phases lasts (0.85 - 0.2) * 600 s
     * / 4 = 97.5 s, so shrinking ends at 510 s.
     */
    private val graceEndMillis = startMillis + (profile.durationSeconds * 1000L * GRACE_SHARE).toLong()
    private val phaseMillis =
        (profile.durationSeconds * 1000L * (ZONE_SHARE - GRACE_SHARE) / PHASES).toLong()
    /**
     * Seeded from the start time so the zone sequence is the same for the same match start; drops
     * and hazard use their own offset seeds so they do not disturb it.
     */
    private val random = Random(startMillis)

    private val positions = mutableMapOf<GunId, Pair<Position, Long>>()
    private var start = largestCircleIn(profile.field) ?: area?.let(::around)
    private var phase = 0
    private var zone: Zone? = null
    private var nextZoneTick = startMillis + ZONE_TICK_MILLIS

    init {
        // The battle royale zone replaces the field hazard of the deathmatch rules.
        rules.fieldHazard = null
        rules.hazards = true
    }

    // A 'random' profile hazard draws one from ZoneHazard.picks for the whole match.
    private val hazard: ZoneHazard =
        profile.zoneHazard.takeUnless { it == ZoneHazard.RANDOM }
            ?: ZoneHazard.picks.random(Random(startMillis + 2))

    override fun onPosition(gunId: GunId, position: Position, nowMillis: Long) {
        positions[gunId] = position to nowMillis
        rules.onPosition(gunId, position, nowMillis)
    }

    override fun zone(): Zone? = zone

    override fun drops(): List<SupplyDrop> = drops.toList()

    /** Supply drops can only be looted once they have landed; other items go to the rules. */
    override fun useItem(gunId: GunId, code: PoiCode, nowMillis: Long): ItemUse {
        // A drop id that is unknown or not yet landed is refused instead of being passed to the
        // rules.
        if (code.type == PoiType.LOOT_BOX && code.id?.startsWith(DROP_PREFIX) == true) {
            val drop = drops.firstOrNull { it.id == code.id }
            if (drop != null && drop.landed(nowMillis)) {
                val use = rules.useItem(gunId, code, nowMillis)
                if (use.outcome == ItemOutcome.LOOTED) drops.remove(drop)
                return use
            }
            return ItemUse(ItemOutcome.UNSUPPORTED)
        }
        return rules.useItem(gunId, code, nowMillis)
    }

    override fun addPlayer(gunId: GunId, team: TeamId?, nowMillis: Long): List<ModeEffect> =
        if (nowMillis > startMillis) rules.addSpectator(gunId, team) else rules.addPlayer(gunId, team, nowMillis)

    override fun onTick(nowMillis: Long): List<ModeEffect> {
        val effects = rules.onTick(nowMillis).toMutableList()
        // Falls back to the players' positions only once a position is known; until then no zone
        // or drops exist.
        if (start == null && positions.isNotEmpty()) start = aroundPlayers()
        val first = start ?: return effects
        // Phase 0 is set up at once so the starting zone exists during grace; later phases start
        // every phaseMillis after grace ends. The loop catches up on several phases if ticks were
        // missed.
        while (phase < PHASES && (phase == 0 || nowMillis >= graceEndMillis + phase * phaseMillis)) {
            val from = zone?.to ?: first
            val phaseStart = graceEndMillis + phase * phaseMillis
            // Each phase shrinks from the previous target towards a circle inside it, moving
            // between the middle and the end of the phase and dealing that phase's damage.
            zone = Zone(from, inside(from, shrinkFactor(first.radiusMeters)), phaseStart + phaseMillis / 2, phaseStart + phaseMillis, phase + 1, PHASES, ZONE_DAMAGE[phase], graceEndMillis, hazard = hazard)
            phase++
            effects += ModeEffect.StateChanged
        }
        // Drops due in the same tick are all consumed, but with MAX_DROPS already on the field a
        // due drop is skipped, not postponed.
        while (nextDrop < dropTimes.size && nowMillis >= dropTimes[nextDrop].first) {
            val lifetime = dropTimes[nextDrop].second
            nextDrop++
            val dropCircle = zone?.to ?: first
            if (drops.size < MAX_DROPS) {
                val (latitude, longitude) = randomPoint(dropCircle)
                drops += SupplyDrop("$DROP_PREFIX${nextDropId++}", latitude, longitude, nowMillis + lifetime)
                effects += ModeEffect.StateChanged
            }
        }
        if (nowMillis < nextZoneTick) return effects
        // Measured from this tick, not the schedule, so a late tick delays the following one.
        nextZoneTick = nowMillis + ZONE_TICK_MILLIS
        val current = zone?.takeIf { it.active(nowMillis) } ?: return effects
        val circle = current.at(nowMillis)
        positions.forEach { (gun, sample) ->
            val (position, reported) = sample
            // Stale positions are ignored so a player who stopped reporting is not drained by the
            // zone.
            if (nowMillis - reported > POSITION_MAX_AGE_MILLIS || circle.contains(position)) return@forEach
            if (rules.shielded(gun, nowMillis)) return@forEach
            effects += rules.damage(gun, current.damage, nowMillis)
        }
        return effects
    }

    // Supply drops.
    private var nextDropId = 1
    private val dropRandom = Random(startMillis + 1)
    private val dropping = profile.supplyDrops
    private val drops = mutableListOf<SupplyDrop>()
    private val dropTimes: List<Pair<Long, Long>> =
        if (dropping) dropSchedule() else emptyList()
    private var nextDrop = 0

    /** The circle around the map, for fields that inscribe no circle into the map. */
    private fun around(area: MapInfo): Circle {
        val latitude = (area.south + area.north) / 2
        val longitude = (area.west + area.east) / 2
        // Centre to the north-east corner, so the whole rectangle lies inside the circle.
        val radius = metersBetween(latitude, longitude, area.north, area.east)
        return Circle(latitude, longitude, radius)
    }

    /** A circle around the last known players for maps without a mapinfo. */
    private fun aroundPlayers(): Circle {
        val places = positions.values.map { it.first }
        val latitude = places.map { it.latitude }.average()
        val longitude = places.map { it.longitude }.average()
        val reach = places.maxOf { metersBetween(latitude, longitude, it.latitude, it.longitude) }
        // At least 150 m, so a single player or a tight group still gets a usable zone.
        return Circle(latitude, longitude, maxOf(reach + MARGIN_METERS, MIN_START_METERS))
    }

    /**
     * When the drops fall and how long each takes to land: about one per
     * [DROP_EVERY_MILLIS] of the grace window and of each zone phase, at least one per window.
     */
    private fun dropSchedule(): List<Pair<Long, Long>> {
        val windows = listOf(startMillis to graceEndMillis) +
            List(PHASES) { index ->
                (graceEndMillis + index * phaseMillis) to (graceEndMillis + (index + 1) * phaseMillis)
            }
        return windows.flatMap { (from, end) ->
            val span = end - from
            // At least one drop per window; a 120 s grace window gives round(0.8) = 1 drop, a 300
            // s window gives 2.
            val wanted = maxOf(1, Math.round(span.toDouble() / DROP_EVERY_MILLIS).toInt())
            // The window is split into equal slots with one drop around the middle of each;
            // the fall time is at most half a slot.
            val spacing = span / wanted
            // Half a slot at most, so a drop lands before the next one in its window falls.
            val lifetime = minOf(FALL_MILLIS, spacing / 2)
            List(wanted) { index ->
                val wobble = (dropRandom.nextDouble() - 0.5) * spacing * DROP_JITTER
                (from + spacing / 2 + index * spacing + wobble.toLong()) to lifetime
            }
        }
    }

    /** A point for a drop, even-area random within [DROP_AREA] of the circle's radius. */
    private fun randomPoint(circle: Circle): Pair<Double, Double> {
        // The square root spreads points evenly over the area instead of crowding the centre.
        val distance = circle.radiusMeters * DROP_AREA * sqrt(dropRandom.nextDouble())
        val angle = dropRandom.nextDouble() * 2 * PI
        val latitude = circle.latitude + cos(angle) * distance / METERS_PER_DEGREE
        val longitude = circle.longitude +
            sin(angle) * distance / (METERS_PER_DEGREE * cos(Math.toRadians(circle.latitude)))
        return latitude to longitude
    }

    private fun shrinkFactor(startRadius: Double): Double =
        if (startRadius > MIN_RADIUS_METERS) {
            (MIN_RADIUS_METERS / startRadius).pow(1.0 / PHASES).coerceIn(RADIUS_FACTOR, 1.0)
        } else {
            1.0
        }

    /**
     * A circle inside [outer], its centre moved by [MIN_OFFSET_SHARE]..1 of the radius
     * difference away from the outer centre.
     */
    private fun inside(outer: Circle, factor: Double): Circle {
        // Never larger than the outer circle and never below 10 m unless the outer is smaller.
        val radius = minOf(outer.radiusMeters, maxOf(outer.radiusMeters * factor, MIN_RADIUS_METERS))
        val distance =
            (outer.radiusMeters - radius) *
                (MIN_OFFSET_SHARE + random.nextDouble() * (1 - MIN_OFFSET_SHARE))
        val angle = random.nextDouble() * 2 * PI
        val latitude = outer.latitude + cos(angle) * distance / METERS_PER_DEGREE
        val longitude =
            outer.longitude + sin(angle) * distance /
                (METERS_PER_DEGREE * cos(Math.toRadians(outer.latitude)))
        return Circle(latitude, longitude, radius)
    }

    companion object {
        /** The number of zone phases. */
        const val PHASES = 4

        /** The grace share of the match (first 20%, starting zone only). */
        const val GRACE_SHARE = 0.2

        /** The zone tick interval of 5 seconds. */
        const val ZONE_TICK_MILLIS = 5_000L

        /** A position older than this no longer counts against the zone. */
        const val POSITION_MAX_AGE_MILLIS = 30_000L

        private const val MARGIN_METERS = 50.0
        private const val MIN_START_METERS = 150.0
        private const val MIN_RADIUS_METERS = 10.0
        private const val RADIUS_FACTOR = 0.5
        private const val MIN_OFFSET_SHARE = 0.35
        private const val METERS_PER_DEGREE = 111_320.0

        /** The loot-box id prefix of the supply drops. */
        const val DROP_PREFIX = "DROP"

        /** One drop per 2.5 minutes of its window - grace and zone phases included. */
        const val DROP_EVERY_MILLIS = 150_000L

        /** The longest time a drop takes to land - 45 seconds. */
        const val FALL_MILLIS = 45_000L

        /** At most this many drops lie on the field at once. */
        const val MAX_DROPS = 3

        /** Drops land evenly across their window, jittered within [DROP_JITTER] of its spacing. */
        private const val DROP_JITTER = 0.4

        /** The share of the zone radius a drop may land within. */
        private const val DROP_AREA = 0.8

        /** The share of the match after which the zone has finished shrinking. */
        private const val ZONE_SHARE = 0.85

        /** The damage per zone tick in each phase. */
        val ZONE_DAMAGE = listOf(5, 10, 15, 20)
    }
}
