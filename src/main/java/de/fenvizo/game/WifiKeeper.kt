package de.fenvizo.game

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.Inet4Address
import java.net.NetworkInterface
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Keeps the Wi-Fi awake and fast while in a game, and knows this phone's
 * address on the local network.
 */
@Singleton
class WifiKeeper @Inject constructor(@ApplicationContext ctx: Context) {
    /**
     * Low-latency mode exists from API 29 (Q); older phones get high-performance mode. Not
     * reference counted, so one release ends all holds.
     */
    private val lock: WifiManager.WifiLock? = ctx.getSystemService(WifiManager::class.java)?.createWifiLock(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) WifiManager.WIFI_MODE_FULL_LOW_LATENCY
        else @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF,
        "FenviZo game",
    )?.apply { setReferenceCounted(false) }

    fun hold() {
        lock?.acquire()
    }

    fun release() {
        // Does nothing when the lock is not held or absent.
        lock?.takeIf { it.isHeld }?.release()
    }

    /** The first IPv4 address on the local network (Wi-Fi or hotspot), for others to join at. */
    fun localAddress(): String? = runCatching {
        // Any exception while listing interfaces gives null. Site-local means the private IPv4
        // ranges (10/8, 172.16/12, 192.168/16); with several matches, interface order decides.
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
            ?.hostAddress
    }.getOrNull()
}
