package de.fenvizo.protocol

/**
 * Bit values for the [Telemetry.buttons] byte.
 * Reload and walkie-talkie bits are unverified.
 */
object TelemetryButtons {
    /**
     * Each button takes one bit, so several can be held at once, e.g. TRIGGER plus RECOIL gives
     * 0x21.
     */
    const val TRIGGER = 0x01
    const val RELOAD_UNVERIFIED = 0x02
    const val WALKIE_TALKIE_UNVERIFIED = 0x04
    const val RESET = 0x08
    const val POWER = 0x10
    const val RECOIL = 0x20
}
