package de.fenvizo.game

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import java.util.Locale
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Whether the phone is moving, from the acceleration sensor.
 *
 * Gravity is filtered out and the remaining acceleration is averaged
 * over time, so a single jolt does not count as motion.
 */
class MotionSensor(context: Context) : SensorEventListener {

    private val manager = context.getSystemService(SensorManager::class.java)
    private val linear = manager?.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
    private val raw = manager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    private val mutableMoving = MutableStateFlow(false)
    val moving: StateFlow<Boolean> = mutableMoving.asStateFlow()

    // A low-pass for the gravity – the slowly changing component the
    // phone itself hangs in space
    private var gravityKnown = false
    private var gravityX = 0f
    private var gravityY = 0f
    private var gravityZ = 0f

    // An exponentially weighted average of the squared acceleration –
    // short enough for the rapid "moving" decision, long enough that
    // a single bump does not trigger
    private var energy = 0f
    private var lastNanos = 0L

    fun start() {
        // The linear acceleration sensor is preferred; the raw
        // accelerometer plus our low-pass is the fallback
        val sensor = linear ?: raw ?: return
        // Reset so a restart does not mix the time gap or the average of the previous session into
        // new samples.
        gravityKnown = false
        energy = 0f
        lastNanos = 0L
        manager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)
    }

    fun stop() {
        manager?.unregisterListener(this)
        // Forced off so a stopped sensor never reports stale motion.
        mutableMoving.value = false
    }

    override fun onSensorChanged(event: SensorEvent) {
        val x: Float
        val y: Float
        val z: Float
        // Linear acceleration already excludes gravity, so its values are used as they are.
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) {
            x = event.values[0]
            y = event.values[1]
            z = event.values[2]
        } else {
            // Raw accelerometer: strip the gravity out
            val fx = event.values[0]
            val fy = event.values[1]
            val fz = event.values[2]
            // The first sample seeds the filter; starting from zero would report the full gravity,
            // about 9.8 m/s², as motion for several seconds.
            if (!gravityKnown) {
                gravityX = fx; gravityY = fy; gravityZ = fz
                gravityKnown = true
            }
            // Each sample moves the gravity estimate 2 % of the way toward the reading, so only
            // slow changes such as turning the phone pass into it.
            gravityX += GRAVITY_ALPHA * (fx - gravityX)
            gravityY += GRAVITY_ALPHA * (fy - gravityY)
            gravityZ += GRAVITY_ALPHA * (fz - gravityZ)
            x = fx - gravityX
            y = fy - gravityY
            z = fz - gravityZ
        }

        // Seconds since the previous sample
        val seconds = if (lastNanos == 0L) 0f
            else (event.timestamp - lastNanos) / NANOS_PER_SECOND
        lastNanos = event.timestamp
        // The quicker the samples arrive, the finer the weight steps
        val weight = (seconds / WINDOW_SECONDS).coerceIn(0f, 1f)
        energy += weight * (x * x + y * y + z * z - energy)

        // The root of the mean square puts the level back in m/s², the unit of ON_LEVEL and
        // OFF_LEVEL.
        val level = sqrt(energy)
        // Hysteresis: "moving" turns off at a lower level than it turns on
        val moving = mutableMoving.value
        // Between 0.6 and 1.0 m/s² the current state is kept, so a level hovering near one
        // threshold does not flicker.
        val next = if (moving) level > OFF_LEVEL else level > ON_LEVEL
        if (next != moving) {
            mutableMoving.value = next
            Log.i(
                TAG,
                String.format(Locale.ROOT, "Motion ${if (next) "yes" else "no"} (level %.2f m/s²)", level),
            )
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit

    private companion object {
        const val TAG = "FenviZo.Motion"
        const val NANOS_PER_SECOND = 1_000_000_000f
        const val GRAVITY_ALPHA = 0.02f
        const val WINDOW_SECONDS = 1.5f
        const val ON_LEVEL = 1.0f
        const val OFF_LEVEL = 0.6f
    }
}
