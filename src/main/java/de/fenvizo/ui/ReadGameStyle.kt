package de.fenvizo.ui

import de.fenvizo.game.OfflineMap
import java.net.URL
import kotlinx.coroutines.CoroutineScope

/**
 * Blocking read decoded as UTF-8; network failures propagate as exceptions to the caller. The
 * stored style names its own folder by a placeholder, which becomes [base] here.
 */
suspend fun CoroutineScope.readGameStyle(base: String): String = URL("$base/style.json").readBytes().toString(Charsets.UTF_8).replace(OfflineMap.SERVER, base)
