/*
 * Converts the gun's fixed 20-byte telemetry packet to and from a data class. decode checks the
 * size, then reads each field at a fixed offset: nibble pairs in bytes 0 and 3-5, a signed
 * little-endian battery value at 6-7, two 3-byte IR event slots at 8 and 11, and single bytes
 * 14-17. encode writes the same layout, and leaves bytes 18 and 19 zero.
 */
package de.fenvizo.protocol

/**
 * Telemetry packet, fixed 20 bytes.
 */
data class Telemetry(
    val packetCounter: Int,
    val commandCounter: Int,
    val gunId: Int,
    val buttons: Int,
    val pressCounters: ButtonCounters,
    val batteryMillivolts: Int,
    val irEvents: List<IrEvent>, // at most 2
    /** Current mag rounds loaded (uint8). */
    val ammo: Int,
    /**
     * Flags bitfield (LSB first):
     *   bit 0 (0x01) = reloading
     *   bit 1 (0x02) = clip-on IR sensor disconnected
     */
    val byte15: Int,
    /** Raw byte 16. */
    val byte16: Int,
    /** Raw byte 17. */
    val byte17: Int,
) {
    /**
     * Both flags share byte15, so a value of 0x03 means reloading with the clip-on sensor
     * disconnected.
     */
    val isReloading: Boolean get() = (byte15 and REL_FLAG_BIT) != 0
    val isClipOnSensorDisconnected: Boolean get() = (byte15 and CLIPON_DISCONNECT_BIT) != 0

    companion object {
        const val SIZE = 20

        /**
         * listOfNotNull drops any slot for which IrEvent.decode returns null, so irEvents holds
         * zero to two entries.
         */
        fun decode(bytes: ByteArray): Telemetry {
            bytes.requireSize(SIZE, "Telemetry")
            return Telemetry(
                packetCounter = bytes.lowNibble(0),
                commandCounter = bytes.highNibble(0),
                gunId = bytes.u8(1),
                buttons = bytes.u8(2),
                pressCounters = ButtonCounters(
                    trigger = bytes.lowNibble(3),
                    reload = bytes.highNibble(3),
                    walkieTalkie = bytes.lowNibble(4),
                    reset = bytes.highNibble(4),
                    power = bytes.lowNibble(5),
                    recoil = bytes.highNibble(5),
                ),
                batteryMillivolts = bytes.s16le(6),
                irEvents = listOfNotNull(
                    IrEvent.decode(bytes, 8),
                    IrEvent.decode(bytes, 11),
                ),
                ammo = bytes.u8(14),
                byte15 = bytes.u8(15),
                byte16 = bytes.u8(16),
                byte17 = bytes.u8(17),
            )
        }

        private const val REL_FLAG_BIT = 0x01
        private const val CLIPON_DISCONNECT_BIT = 0x02
    }

    fun encode(): ByteArray {
        // Only two 3-byte slots fit between offset 8 and ammo at 14.
        require(irEvents.size <= 2) { "Telemetry holds at most 2 IR events" }
        val b = ByteArray(SIZE)
        b[0] = nibbles(packetCounter, commandCounter)
        b[1] = gunId.toByte()
        b[2] = buttons.toByte()
        b[3] = nibbles(pressCounters.trigger, pressCounters.reload)
        b[4] = nibbles(pressCounters.walkieTalkie, pressCounters.reset)
        b[5] = nibbles(pressCounters.power, pressCounters.recoil)
        // Low byte first, matching the s16le read: 3700 (0x0E74) is stored as 0x74, 0x0E.
        b[6] = batteryMillivolts.toByte()
        b[7] = (batteryMillivolts ushr 8).toByte()
        // Event i starts at 8 + 3 * i, so 8 for the first and 11 for the second.
        irEvents.forEachIndexed { i, ev -> ev.encodeInto(b, 8 + 3 * i) }
        b[14] = ammo.toByte()
        b[15] = byte15.toByte()
        b[16] = byte16.toByte()
        b[17] = byte17.toByte()
        return b
    }
}
