package de.fenvizo.ui

import de.fenvizo.gun.FoundGun

/** UI state of the blaster scan: running, or its result or error. */
data class ScanState(
    val scanning: Boolean = false,
    val guns: List<FoundGun> = emptyList(),
    val error: String? = null,
)
