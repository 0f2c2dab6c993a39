/*
 * Holds one player's serializable match counters, defaulting to zero, and derives accuracy from
 * shots and hits landed.
 */
package de.fenvizo.shared

import kotlinx.serialization.Serializable

/** Per-player statistics. */
@Serializable
data class PlayerStats(
    val profileId: ProfileId,
    val name: String,
    val gunId: GunId,
    val team: TeamId? = null,
    val kills: Int = 0,
    val deaths: Int = 0,
    val shots: Int = 0,
    val hitsLanded: Int = 0,
    val hitsTaken: Int = 0,
    val damageDealt: Int = 0,
    val damageTaken: Int = 0,
    val reloads: Int = 0,
    val bestStreak: Int = 0,
    /** Hit counts, one entry per sensor. */
    val hitsBySensor: List<Int> = List(SENSOR_COUNT) { 0 },
    /** Hit counts keyed by weapon. */
    val hitsByWeapon: Map<Int, Int> = emptyMap(),
) {
    // Null when no shots were fired, avoiding division by zero; capped at 1.0, so 5 hits from 4
    // shots gives 1.0.
    val accuracy: Double? get() = if (shots > 0) (hitsLanded.toDouble() / shots).coerceAtMost(1.0) else null

    companion object {
        /**
         * Length of the default hitsBySensor list.
         */
        const val SENSOR_COUNT = 4
    }
}
