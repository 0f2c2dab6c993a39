package de.fenvizo.shared

/**
 * Rules for standing in virtual points of interest, in one place so that
 * every side makes the exact same decision about who stands in the zone.
 */
object VirtualPois {

    /** Dwell time until the press completes, per POI function. */
    fun dwellMillis(type: PoiType): Long = when (type) {
        // Respawn takes the longest dwell and any type not listed falls back to 4 s, so a new
        // PoiType silently gets the shortest press.
        PoiType.RESPAWN -> 8_000L
        PoiType.CONTROL_POINT -> 6_000L
        PoiType.BASE -> 5_000L
        else -> 4_000L
    }

    /** Default zone radius in meters. */
    const val DEFAULT_RADIUS_METERS = 15

    /** Allowed radius range in meters. */
    val RADIUS_RANGE = 5..50

    /** Accuracy more coarse than this gets discarded as a measurement. */
    const val MAX_ACCURACY_METERS = 20f

    /** Reports older than this no longer count as standing in the zone, however accurate they were back then. */
    const val STALE_MILLIS = 10_000L

    /** Hysteresis against edge jitter: entering needs the radius, staying inside gets [HYSTERESIS_METERS] extra,
     * otherwise every GPS fluctuation on the edge restarts the press. */
    const val HYSTERESIS_METERS = 5.0

    /** Is the fix accurate enough to decide on? */
    fun accurate(at: Position): Boolean = at.accuracyMeters <= MAX_ACCURACY_METERS

    /** Is the position inside the zone? A player already inside gets the hysteresis margin. */
    fun inside(latitude: Double, longitude: Double, radiusMeters: Int, at: Position, wasInside: Boolean = false): Boolean {
        // Hysteresis applies only to staying, so a player already inside keeps the press until 20
        // m on a 15 m radius, while entering still needs 15 m.
        val reach = radiusMeters + if (wasInside) HYSTERESIS_METERS else 0.0
        // The comparison is inclusive, so a fix exactly on the reach counts as inside.
        return metersBetween(latitude, longitude, at.latitude, at.longitude) <= reach
    }

    /** Could the player, within the GPS error, be inside anyway? */
    fun maybeInside(latitude: Double, longitude: Double, radiusMeters: Int, at: Position): Boolean =
        metersBetween(latitude, longitude, at.latitude, at.longitude) <= radiusMeters + at.accuracyMeters

    /** Loot id prefixes — distinct namespaces so a physical and a virtual loot id can never collide. */
    const val LOOT_ID_PREFIX = "V"
    /**
     * Must differ from LOOT_ID_PREFIX, or physical and virtual loot ids could collide.
     */
    const val PHYSICAL_LOOT_ID_PREFIX = "P"
}
