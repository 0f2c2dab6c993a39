package de.fenvizo.ui

import kotlinx.coroutines.CoroutineScope

/**
 * True only if the style endpoint answers; `reachable` decides what counts as reachable.
 */
suspend fun CoroutineScope.onlineStyleReachable(): Boolean = reachable("https://tiles.openfreemap.org/styles/liberty")
