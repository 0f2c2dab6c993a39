/*
 * Tracks the phone's location through the Android LocationManager and publishes each accepted fix
 * as a Position in a StateFlow, together with the motion sensor's moving flag. start() picks the
 * fused provider on Android S and later when it exists, otherwise GPS and network. It registers
 * one listener on the main looper for every chosen provider and seeds the flow from the newest
 * last known location. Every fix goes through onLocation, which filters, throttles logging and
 * builds the Position. stop() unregisters, resets the filter and clears the flow to null.
 */
package de.fenvizo.game

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import de.fenvizo.shared.Position
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The phone's position, from the location providers. */
@Singleton
class LocationTracker @Inject constructor(
    @ApplicationContext private val context: Context,
) {

    /**
     * Null before the first accepted fix and again after stop().
     */
    private val mutablePosition = MutableStateFlow<Position?>(null)
    val position: StateFlow<Position?> = mutablePosition.asStateFlow()

    /** Whether the phone is moving, from the acceleration sensor. */
    private val motion = MotionSensor(context)

    /**
     * Non-null exactly while tracking runs, so it doubles as the started flag: start() and stop()
     * return early on a repeated call.
     */
    private var listener: LocationListener? = null
    // Fixes are logged at most once every LOG_MILLIS
    private var lastLoggedMillis = 0L

    fun granted(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")   // granted() is checked first
    fun start() {
        if (listener != null || !granted()) return
        // Returning here leaves listener null, so a later start() can try again.
        val manager = context.getSystemService(LocationManager::class.java) ?: return
        val providers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            manager.allProviders.contains(LocationManager.FUSED_PROVIDER)
        ) {
            listOf(LocationManager.FUSED_PROVIDER)
        } else {
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .filter { it in manager.allProviders }
        }

        // One listener is shared by all providers, so GPS and network fixes interleave through the
        // same filter in onLocation.
        val newListener = LocationListener { onLocation(it) }
        // Set before the updates are requested, so a start() reached again meanwhile returns at
        // the guard above.
        listener = newListener
        motion.start()
        providers.forEach { provider ->
            manager.requestLocationUpdates(
                provider,
                UPDATE_MILLIS,
                0f,                  // no minimum distance
                newListener,
                Looper.getMainLooper(),
            )
        }
        // The newest last known position instead of the wait for the first fix
        providers.mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull(Location::getTime)
            ?.let(::onLocation)
        Log.i(TAG, "Tracking the position via ${providers.joinToString()}")
    }

    fun stop() {
        val current = listener ?: return
        context.getSystemService(LocationManager::class.java)?.removeUpdates(current)
        listener = null
        motion.stop()
        // Clearing the reference fix means the next session's first fix is never compared with a
        // fix from an earlier session.
        lastFix = null
        mutablePosition.value = null
        Log.i(TAG, "Position tracking stopped")
    }

    /**
     * The last accepted fix, used as the reference by the filter in onLocation.
     */
    private var lastFix: Location? = null

    /**
     * A cheap plausibility filter: a fix much less accurate than a
     * recent one is dropped.
     */
    private fun onLocation(location: Location) {
        val previous = lastFix
        // Example: the previous fix is ±5 m and a new ±20 m fix arrives 3 s later; 20 > 5 + 10 and
        // 3000 ≤ 5000, so it is dropped. The same fix arriving 6 s later is accepted.
        if (previous != null &&
            location.accuracy > previous.accuracy + ACCURACY_SLACK_METERS &&
            location.time - previous.time <= STALE_MILLIS
        ) return
        // Every accepted fix becomes the new reference, so accuracy can still worsen stepwise: ±5,
        // then ±15, then ±25 m all pass.
        lastFix = location

        val now = System.currentTimeMillis()
        // lastLoggedMillis starts at 0, so the first fix is always logged.
        if (now - lastLoggedMillis >= LOG_MILLIS) {
            lastLoggedMillis = now
            val speed = if (location.hasSpeed())
                // m/s times 3.6 gives km/h, so 2.5 m/s prints "9.0 km/h".
                String.format(Locale.ROOT, "%.1f km/h", location.speed * 3.6f)
            else "none"
            Log.d(
                TAG,
                "Fix ±${location.accuracy.toInt()} m, speed $speed, " +
                    "motion ${motion.moving.value}",
            )
        }

        // The moving flag is read only when a fix arrives; a change in motion alone publishes no
        // new Position. The bearing is kept only above 0.7 m/s, which is about 2.5 km/h.
        mutablePosition.value = Position(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracyMeters = if (location.hasAccuracy()) location.accuracy
                else UNKNOWN_ACCURACY_METERS,
            bearing = if (location.hasBearing() && location.hasSpeed() &&
                location.speed > MOVING_METERS_PER_SECOND
            ) location.bearing else null,
            speedMetersPerSecond = if (location.hasSpeed()) location.speed else null,
            moving = motion.moving.value,
        )
    }

    private companion object {
        const val TAG = "FenviZo.Location"
        const val UPDATE_MILLIS = 1_000L
        const val LOG_MILLIS = 5_000L
        const val UNKNOWN_ACCURACY_METERS = 50f
        // The filter – how much worse a fix may be than the one
        // before, and how old that fix may be, to replace it
        const val ACCURACY_SLACK_METERS = 10f
        const val STALE_MILLIS = 5_000L
        // Below this speed the bearing is not used as the heading
        const val MOVING_METERS_PER_SECOND = 0.7f
    }
}
