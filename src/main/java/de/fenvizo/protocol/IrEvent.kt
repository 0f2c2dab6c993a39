/*
 * Holds one received IR event, with a payload, counter and sensor nibble, and reads or writes it
 * as three bytes.
 */
package de.fenvizo.protocol

data class IrEvent(
    val payload: IrPayload,
    val eventCounter: Int,
    val sensors: Int,
) {
    internal fun encodeInto(bytes: ByteArray, offset: Int) {
        // The 16-bit payload is stored low byte first, matching the u16le read in decode.
        bytes[offset] = payload.raw.toByte()
        bytes[offset + 1] = (payload.raw ushr 8).toByte()
        bytes[offset + 2] = nibbles(eventCounter, sensors)
    }

    companion object {
        const val SIZE = 3

        fun decode(bytes: ByteArray, offset: Int): IrEvent? {
            val sensors = bytes.highNibble(offset + 2)
            // A zero sensor nibble marks an empty slot, so no event is produced.
            if (sensors == 0) return null
            return IrEvent(
                IrPayload.decode(bytes.u16le(offset)),
                bytes.lowNibble(offset + 2),
                sensors,
            )
        }
    }
}
