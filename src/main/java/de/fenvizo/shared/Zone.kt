package de.fenvizo.shared

import kotlinx.serialization.Serializable

/**
 * Times are compared as plain epoch-style millisecond Longs.
 */
@Serializable
data class Zone(
    val from: Circle,
    val to: Circle,
    val shrinkStartMillis: Long,
    val shrinkEndMillis: Long,
    val phase: Int = 1,
    val phases: Int = 1,
    val damage: Int = 10,
    /** The zone is not active before this instant. 0 = from the start. */
    val activeFromMillis: Long = 0,
    val hazard: ZoneHazard = ZoneHazard.STORM,
) {
    /** Whether the zone is active at [nowMillis]. */
    fun active(nowMillis: Long): Boolean = nowMillis >= activeFromMillis

    /** The circle at [nowMillis], linearly interpolated between [from] and
     *  [to] over the shrink window. */
    fun at(nowMillis: Long): Circle {
        // t runs from 0 before the shrink window to 1 after it. A window with equal start and end
        // never divides by zero, since one of the first two branches always matches.
        val t = when {
            nowMillis <= shrinkStartMillis -> 0.0
            nowMillis >= shrinkEndMillis -> 1.0
            else -> (nowMillis - shrinkStartMillis).toDouble() /
                (shrinkEndMillis - shrinkStartMillis)
        }
        // Example: radius 1000 to 200 with t = 0.25 gives 800. Latitude and longitude move in a
        // straight line in degrees.
        return Circle(
            from.latitude + (to.latitude - from.latitude) * t,
            from.longitude + (to.longitude - from.longitude) * t,
            from.radiusMeters + (to.radiusMeters - from.radiusMeters) * t,
        )
    }
}
