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
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Timed airdrops: every [DROP_EVERY_MILLIS] one loot crate falls at a
 * random position inside the playable area — at most [MAX_DROPS] stay on
 * the map at a time.
 *
 * A drop is opened through the standard [PoiType.LOOT_BOX] item path with
 * its `DROP<n>` id. Only a crate that has landed ([FALL_MILLIS] after
 * spawn) can be opened; from then on it is a normal loot crate for the
 * wrapped mode, and it disappears once it has been looted.
 *
 * The playable area comes from the [GameProfile]'s field, then from the
 * map bounding box, then from the known player positions. Without any
 * geometry there are no drops.
 */
class RandomDrops(
    private val mode: GameMode,
    private val profile: GameProfile,
    startMillis: Long,
    private val area: MapInfo?,
) : GameMode by mode {

    /**
     * Seeding from the start time makes the drop positions repeat for games that start at the same
     * millisecond.
     */
    private val random = Random(3L + startMillis)
    private val drops = mutableListOf<SupplyDrop>()
    private val positions = mutableMapOf<GunId, Position>()
    private var nextDropId = 1
    private var nextDropMillis = startMillis + FIRST_DROP_MILLIS

    override fun drops(): List<SupplyDrop> = drops.toList()

    // Remembers each gun's last position as a fallback drop area, then
    // passes the update on to the wrapped mode.
    override fun onPosition(gunId: GunId, position: Position, nowMillis: Long) {
        positions[gunId] = position
        mode.onPosition(gunId, position, nowMillis)
    }

    override fun useItem(gunId: GunId, code: PoiCode, nowMillis: Long): ItemUse {
        if (code.type == PoiType.LOOT_BOX) {
            // Loot boxes without a DROP prefix, or without an id, go straight to the wrapped mode
            // unchanged.
            val dropCode = code.id?.takeIf { it.startsWith("DROP") }
            if (dropCode != null) {
                // Unknown or still falling drops never reach the wrapped mode.
                val drop = drops.firstOrNull { it.id == code.id } ?: return ItemUse(ItemOutcome.UNSUPPORTED)
                if (!drop.landed(nowMillis)) return ItemUse(ItemOutcome.UNSUPPORTED)
                val use = mode.useItem(gunId, code, nowMillis)
                // The crate is removed only once the wrapped mode reports it looted. Any other
                // outcome leaves it on the map to be tried again.
                if (use.outcome == ItemOutcome.LOOTED) drops.remove(drop)
                return use
            }
        }
        return mode.useItem(gunId, code, nowMillis)
    }

    override fun onTick(nowMillis: Long): List<ModeEffect> {
        // The wrapped mode's effects are always returned, even on ticks where no drop is due.
        val effects = mode.onTick(nowMillis).toMutableList()
        if (nowMillis < nextDropMillis) return effects
        // The timer is rearmed before the cap and area checks. A skipped drop therefore waits a
        // full interval instead of being retried every tick.
        nextDropMillis = nowMillis + DROP_EVERY_MILLIS
        if (drops.size >= MAX_DROPS) return effects
        val area = dropArea() ?: return effects
        val (latitude, longitude) = randomPoint(area)
        drops.add(
            SupplyDrop(
                id = "DROP${nextDropId++}",
                latitude = latitude,
                longitude = longitude,
                landsAtMillis = nowMillis + FALL_MILLIS,
            )
        )
        // StateChanged is emitted only when a drop was actually added, not on ticks that merely
        // rearm the timer.
        effects.add(ModeEffect.StateChanged)
        return effects
    }

    /**
     * The circle drops may land in: the largest circle inside the
     * profile's field, else the circle around the map bounding box, else
     * a circle derived from the known player positions (centre plus the
     * greatest distance, padded by [MARGIN_METERS], never below
     * [MIN_AREA_METERS]). No geometry at all means no drops.
     */
    private fun dropArea(): Circle? {
        largestCircleIn(profile.field)?.let { return it }
        area?.let {
            val latitude = (it.south + it.north) / 2
            val longitude = (it.west + it.east) / 2
            // The radius is the half-diagonal from the box centre to its north-east corner. The
            // circle therefore covers the whole box, corners included.
            return Circle(latitude, longitude, metersBetween(latitude, longitude, it.north, it.east))
        }
        val positions = positions.values
        if (positions.isEmpty()) return null
        val latitude = positions.map(Position::latitude).average()
        val longitude = positions.map(Position::longitude).average()
        // Seeding the fold with the first position keeps the radius defined for a single player.
        // One player alone gives a radius of 0, which becomes the 60 m minimum.
        val radius = positions.drop(1).fold(
            metersBetween(latitude, longitude, positions.first().latitude, positions.first().longitude),
        ) { widest, position ->
            max(widest, metersBetween(latitude, longitude, position.latitude, position.longitude))
        }
        return Circle(latitude, longitude, max(radius + MARGIN_METERS, MIN_AREA_METERS))
    }

    /** A uniformly random point inside [area] (sqrt keeps the density flat). */
    private fun randomPoint(area: Circle): Pair<Double, Double> {
        // Taking the square root of a uniform value spreads points evenly by area. Without it,
        // drops would crowd the centre. At radius 100 m the farthest drop lands 80 m out.
        val distance = area.radiusMeters * DROP_AREA * sqrt(random.nextDouble())
        val angle = random.nextDouble() * 2 * PI
        // Flat-earth metres-to-degrees conversion, adequate for a small playing field.
        val latitude = area.latitude + distance * cos(angle) / METERS_PER_DEGREE
        // A degree of longitude shrinks with the cosine of the latitude, so the east offset is
        // divided by it. At 60° a degree is about 55.7 km instead of 111.3 km.
        val longitude = area.longitude + distance * sin(angle) / (METERS_PER_DEGREE * cos(Math.toRadians(area.latitude)))
        return latitude to longitude
    }

    companion object {
        // No drops right after the game start.
        const val FIRST_DROP_MILLIS = 60_000L
        const val DROP_EVERY_MILLIS = 120_000L
        const val MAX_DROPS = 3
        const val FALL_MILLIS = 30_000L

        // Keeps drops away from the very rim of the area.
        private const val DROP_AREA = 0.8
        private const val MARGIN_METERS = 30.0
        private const val MIN_AREA_METERS = 60.0

        private const val METERS_PER_DEGREE = 111_320.0
    }
}
