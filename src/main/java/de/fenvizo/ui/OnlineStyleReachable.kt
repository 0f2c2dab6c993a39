/*
 * Probes whether a URL answers with a 2xx status, running on the IO dispatcher with short
 * timeouts, and lets the online style check reuse that probe.
 */
package de.fenvizo.ui

import de.fenvizo.game.OfflineMap
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CoroutineScope.onlineStyleReachable(): Boolean = reachable(OfflineMap.STYLE_URL)

/** Whether [url] answers with a success status within a few seconds; any failure counts as no. */
suspend fun reachable(url: String): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = PROBE_TIMEOUT_MILLIS
        connection.readTimeout = PROBE_TIMEOUT_MILLIS
        // HEAD asks only for status and headers, so no style body is downloaded.
        connection.requestMethod = "HEAD"
        try {
            // A 304 or 404 gives false; if reading the code throws, disconnect still runs and
            // runCatching turns the error into false.
            connection.responseCode in 200..299
        } finally {
            connection.disconnect()
        }
    }.getOrDefault(false)
}

/**
 * Applied to connect and read separately, so one probe can wait about six seconds.
 */
private const val PROBE_TIMEOUT_MILLIS = 3_000
