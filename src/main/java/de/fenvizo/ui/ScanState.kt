package de.fenvizo.ui

import de.fenvizo.gun.FoundGun

/** UI-Zustand des Waffen-Scans: laufend oder Ergebnis bzw. Fehler. */
data class ScanState(
    val scanning: Boolean = false,
    val guns: List<FoundGun> = emptyList(),
    val error: String? = null,
)
