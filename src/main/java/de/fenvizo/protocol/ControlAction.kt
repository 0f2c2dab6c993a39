/*
 * Each action is one mask bit; the eight entries fill bits 0 through 7.
 */
package de.fenvizo.protocol

/** Push-button actions carried in [ControlCommand.actions]. */
enum class ControlAction(val bit: Int) {
    SHOOT(1 shl 0),
    START_RELOAD(1 shl 1),
    FINISH_RELOAD(1 shl 2),
    RECOIL(1 shl 3),
    MUZZLE_FLASH(1 shl 4),
    POWER_OFF(1 shl 5),
    UART_STATS(1 shl 6),
    SYNC(1 shl 7),
}
