package de.fenvizo.ui

import java.net.URL
import kotlinx.coroutines.CoroutineScope

/**
 * Blocking read decoded as UTF-8; network failures propagate as exceptions to the caller.
 */
suspend fun CoroutineScope.readGameStyle(base: String): String = URL("$base/style.json").readBytes().toString(Charsets.UTF_8)
