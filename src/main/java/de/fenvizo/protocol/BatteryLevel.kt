package de.fenvizo.protocol

import kotlin.math.roundToInt

/**
 * Converting the raw `battery_level` reading into something a person expects to see.
 *
 * The gun reports pack voltage in millivolts. Users expect a percentage, which is read off the per-cell [CURVE].
 */
object BatteryLevel {

    const val RIFLE_CELLS = 6
    const val PISTOL_CELLS = 4

    /** Per-cell voltage of a full cell; the top point of [CURVE]. */
    private const val NEW_CELL_VOLTS = 1.55

    /**
     * Per-cell voltage to percent. Interpolated linearly between points.
     */
    private val CURVE: List<Pair<Double, Int>> = listOf(
        1.55 to 100,
        1.50 to 90,
        1.40 to 70,
        1.30 to 50,
        1.25 to 40,
        1.20 to 25,
        1.15 to 12,
        1.10 to 0,
    )

    /** Pistol pack at 100 %. */
    const val PISTOL_FULL_MV = 3950

    /** Rifle pack at 100 %. */
    const val RIFLE_FULL_MV = 5925

    /** For an unknown model, readings above this are treated as a rifle pack. */
    private const val UNKNOWN_RIFLE_ABOVE_MV = 4100

    /**
     * Full voltage for the specific gun. Uses the model only when it is known, otherwise infers: above
     * [UNKNOWN_RIFLE_ABOVE_MV] it is taken as a rifle pack, otherwise as a pistol pack.
     */
    fun fullMillivolts(model: GunModel, millivolts: Double): Int {
        if (model == GunModel.Pistol) return PISTOL_FULL_MV
        if (model == GunModel.Rifle) return RIFLE_FULL_MV
        // Near the threshold a drained rifle pack reads as a full pistol pack, so unknown models
        // can report too high a level.
        return if (millivolts > UNKNOWN_RIFLE_ABOVE_MV) RIFLE_FULL_MV else PISTOL_FULL_MV
    }

    fun percent(model: GunModel, millivolts: Double): Int {
        // Normalize by this pack's full voltage onto the per-cell scale of the curve.
        val perCell = millivolts / fullMillivolts(model, millivolts) * NEW_CELL_VOLTS

        // Readings above full, such as fresh cells or a wrong model, clamp to 100 instead of
        // extrapolating.
        if (perCell >= CURVE.first().first) return 100
        // Also covers zero and negative readings.
        if (perCell <= CURVE.last().first) return 0

        // Find the surrounding points and interpolate between them.
        val upper = CURVE.last { it.first >= perCell }
        val lower = CURVE.first { it.first <= perCell }
        // An exact hit on a curve point finds the same pair both times and would divide by zero
        // below.
        if (upper == lower) return upper.second

        // Example: 1.35 V per cell sits halfway between 1.30 (50) and 1.40 (70), giving 60.
        val fraction = (perCell - lower.first) / (upper.first - lower.first)
        val percent = lower.second + fraction * (upper.second - lower.second)
        return percent.roundToInt()
    }

    fun percent(model: GunModel, millivolts: Int): Int = percent(model, millivolts.toDouble())
}
