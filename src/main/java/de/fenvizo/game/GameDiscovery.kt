package de.fenvizo.game

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.Inet4Address
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Announces your game and finds games on the Wi-Fi.
 *
 * Android's NSD does the actual work.
 *
 * Finding games is continuous: every [REFRESH_MILLIS] the search is stopped and
 * restarted, and entries nobody has re-confirmed within [STALE_MILLIS] are dropped.
 */
@Singleton
class GameDiscovery @Inject constructor(
    @ApplicationContext context: Context,
) {

    private val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager

    // Keeps the Wi-Fi chip receiving multicast while announcing or searching.
    // Reference counted, so each acquire needs its own release.
    private val multicast: WifiManager.MulticastLock? =
        context.getSystemService(WifiManager::class.java)
            ?.createMulticastLock("FenviZo discovery")
            ?.apply { setReferenceCounted(true) }

    private var registration: NsdManager.RegistrationListener? = null

    /** Announces a game on [port], replacing any earlier announcement. */
    fun advertise(hostName: String, gameId: String, port: Int) {
        stopAdvertising()

        val info = NsdServiceInfo().apply {
            // Service names are limited to a single DNS label.
            serviceName = "$NAME_PREFIX$hostName".take(MAX_SERVICE_NAME)
            serviceType = SERVICE_TYPE
            this.port = port
            setAttribute("game", gameId)
        }

        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) = logInfo("Announced as ${info.serviceName}")
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) = logError("Announcing failed: $errorCode")
            override fun onServiceUnregistered(info: NsdServiceInfo) = logInfo("Announcement stopped")
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) = logWarn("Stopping announcement failed: $errorCode")
        }
        registration = listener
        // Paired with the releaseMulticast in stopAdvertising; advertise first calls
        // stopAdvertising, so repeated announcements do not pile up acquisitions.
        multicast?.acquire()
        nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    fun stopAdvertising() {
        registration?.let {
            // Cleared before unregistering so a second call, or a throwing unregister, never
            // releases the multicast lock twice for one acquire.
            registration = null
            try {
                nsd.unregisterService(it)
            } catch (error: IllegalArgumentException) {
                Log.w(TAG, "Announcement was not registered", error)
            }
            releaseMulticast()
        }
    }

    /**
     * Searches for games until the flow is cancelled and emits the current list
     * whenever it changes.
     */
    fun discover(): Flow<List<FoundGame>> = callbackFlow {
        // Paired with the releaseMulticast in awaitClose; a search and an announcement each hold
        // their own acquisition.
        multicast?.acquire()

        // Service name to the game and the time it was last confirmed.
        val found = ConcurrentHashMap<String, Pair<FoundGame, Long>>()

        fun publish() {
            trySend(found.values.map { it.first })
        }

        // Only one resolution runs at a time, the rest wait in line.
        val waiting = ConcurrentLinkedQueue<NsdServiceInfo>()
        var resolvingSince = 0L

        fun resolveNext() {
            val now = System.currentTimeMillis()
            // A resolution that has not answered within the timeout no longer blocks the queue.
            if (resolvingSince != 0L && now - resolvingSince < RESOLVE_TIMEOUT_MILLIS) return
            val next = waiting.poll() ?: return
            resolvingSince = now
            nsd.resolveService(next, object : NsdManager.ResolveListener {
                override fun onServiceResolved(info: NsdServiceInfo) {
                    // Only games with an IPv4 address are listed.
                    val ip = ipv4Address(info)
                    if (ip == null) {
                        logWarn("${info.serviceName} has no IPv4 address")
                    } else {
                        // The displayed name is the service name without NAME_PREFIX; the service
                        // name stays the key in found.
                        val game = FoundGame(info.serviceName, info.serviceName.removePrefix(NAME_PREFIX), ip, info.port)
                        // The timestamp is renewed on every resolution, even when the game is
                        // unchanged, which is what keeps it from being dropped as stale.
                        val before = found.put(info.serviceName, game to System.currentTimeMillis())?.first
                        // Only new or changed games are logged; every refresh confirms
                        // the same list again.
                        if (before != game) logInfo("Found game ${info.serviceName} at $ip:${info.port}")
                        publish()
                    }
                    // Clearing the marker before resolveNext lets the next waiting service start
                    // at once instead of waiting for the timeout.
                    resolvingSince = 0L
                    resolveNext()
                }

                override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                    logWarn("Resolving ${info.serviceName} failed: $errorCode")
                    resolvingSince = 0L
                    resolveNext()
                }
            })
        }

        fun listener(): NsdManager.DiscoveryListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit

            override fun onServiceFound(info: NsdServiceInfo) {
                // A service already waiting for resolution is not queued twice.
                if (waiting.none { it.serviceName == info.serviceName }) waiting.add(info)
                resolveNext()
            }

            override fun onServiceLost(info: NsdServiceInfo) {
                // Only publishes when something was actually removed, so a loss of an unresolved
                // service emits nothing.
                if (found.remove(info.serviceName) != null) publish()
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = logWarn("Search failed: $errorCode")
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = logWarn("Stopping search failed: $errorCode")
        }

        fun stop(listener: NsdManager.DiscoveryListener) {
            try {
                nsd.stopServiceDiscovery(listener)
            } catch (error: IllegalArgumentException) {
                Log.w(TAG, "Search was not running", error)
            }
        }

        // Collectors get an empty list before any game is found, so they need not wait for the
        // first resolution.
        publish() // emits the empty list right away
        logInfo("Searching for games")
        var current = listener()
        nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, current)

        val refresher = launch {
            while (isActive) {
                delay(REFRESH_MILLIS)
                // A new listener is created for each restart because a listener object cannot be
                // registered for a second search while still in use.
                stop(current)
                current = listener().also { nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, it) }
                // The stop and restart drops the old search, so a resolution started there may
                // never answer; once RESOLVE_TIMEOUT_MILLIS has passed, this lets the queue move
                // on.
                resolveNext() // continues after a resolution that timed out
                val now = System.currentTimeMillis()
                // With STALE_MILLIS at 30 s and REFRESH_MILLIS at 10 s, a game survives up to two
                // missed refreshes; a game confirmed at 0 s is dropped at the first check after 30
                // s, which falls at 40 s.
                if (found.values.removeAll { now - it.second > STALE_MILLIS }) publish()
            }
        }

        awaitClose {
            refresher.cancel()
            // Uses whichever listener the refresher registered last; the earlier ones were already
            // stopped.
            stop(current)
            releaseMulticast()
            logInfo("Search stopped")
        }
    }

    private fun releaseMulticast() {
        // The isHeld check keeps a release without a matching acquire from throwing.
        multicast?.takeIf { it.isHeld }?.release()
    }

    // The first IPv4 address of a resolved service, or null if it has none.
    private fun ipv4Address(info: NsdServiceInfo): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            info.hostAddresses.firstOrNull { it is Inet4Address }?.hostAddress
        } else {
            @Suppress("DEPRECATION")
            (info.host as? Inet4Address)?.hostAddress
        }

    private fun logInfo(message: String) {
        Log.i(TAG, message)
    }

    private fun logWarn(message: String) {
        Log.w(TAG, message)
    }

    private fun logError(message: String) {
        Log.e(TAG, message)
    }

    private companion object {
        /** Time between restarts of the search. */
        const val REFRESH_MILLIS = 10_000L

        /** Entries not confirmed for this long are dropped. */
        const val STALE_MILLIS = 30_000L

        /** A resolution that has not answered by now no longer blocks the next one. */
        const val RESOLVE_TIMEOUT_MILLIS = 5_000L

        /** The longest service name, one DNS label. */
        const val MAX_SERVICE_NAME = 63

        const val TAG = "FenviZo.Discovery"
        const val SERVICE_TYPE = "_fenvizo._tcp"

        // Prefix of every announced service name.
        const val NAME_PREFIX = "FenviZo "
    }
}
