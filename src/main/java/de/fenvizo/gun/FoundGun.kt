package de.fenvizo.gun

/** A blaster found by [GunScanner]: its BLE address, advertised name and signal strength. */
data class FoundGun(val address: String, val name: String, val rssi: Int)
