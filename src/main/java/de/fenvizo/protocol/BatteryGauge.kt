package de.fenvizo.protocol

/**
 * Smoothed battery display for the UI.
 *
 * [BatteryLevel] maps a single reading to a percentage. Shown directly, that number flickers with short voltage dips
 * and jumps that are not a real discharge.
 *
 * Two filters keep the display steady:
 * - Exponential smoothing absorbs short spikes.
 * - Hysteresis keeps the level from flipping across a threshold on measurement noise alone. The level may only
 *   improve once the percentage is clearly back above the threshold it crossed.
 */
class BatteryGauge {

    /** Display level, useful for coloring the icon independent of the digit. */
    enum class Level { OK, LOW, CRITICAL }

    /**
     * The percent is always the unfiltered band result; only the level carries hysteresis.
     */
    data class Reading(val percent: Int, val level: Level)

    private var smoothed: Double? = null
    private var level: Level = Level.OK

    /**
     * Feed one battery reading. [millivolts] is the raw `battery_level` reported by the gun; pass the same value you
     * would feed [BatteryLevel.percent].
     */
    fun update(model: GunModel, millivolts: Int): Reading {
        // The first reading seeds the filter unsmoothed, so the display starts at the real level
        // instead of climbing up from zero.
        val current = smoothed
        val filtered = if (current == null) {
            millivolts.toDouble()
        } else {
            // Each reading moves the average 2 % of the gap: from 4000 mV, a 3800 mV reading gives
            // 3996 mV.
            current + SMOOTHING * (millivolts - current)
        }
        smoothed = filtered

        // The smoothed value, not the raw one, also picks the pack type for an unknown model.
        val percent = BatteryLevel.percent(model, filtered)
        level = nextLevel(level, percent)
        return Reading(percent, level)
    }

    private fun nextLevel(previous: Level, percent: Int): Level {
        val candidate = when {
            percent < CRITICAL_BELOW -> Level.CRITICAL
            percent < LOW_BELOW -> Level.LOW
            else -> Level.OK
        }
        // Improving is only allowed once the percentage is back clearly above the threshold.
        val improving = candidate.ordinal < previous.ordinal
        // Worsening is never delayed, so a real drop shows at once.
        return if (!improving) {
            candidate
        } else when {
            // Leaving CRITICAL needs at least 25 %; at 22 % the level stays CRITICAL although the
            // bands say LOW.
            previous == Level.CRITICAL && percent < CRITICAL_BELOW + HYSTERESIS -> Level.CRITICAL
            // Reaching OK needs at least 45 % from LOW or CRITICAL; at 47 % a CRITICAL level jumps
            // straight to OK.
            previous != Level.OK && percent < LOW_BELOW + HYSTERESIS -> Level.LOW
            else -> candidate
        }
    }

    companion object {
        const val SMOOTHING = 0.02
        const val HYSTERESIS = 5
        const val LOW_BELOW = 40
        const val CRITICAL_BELOW = 20
    }
}
