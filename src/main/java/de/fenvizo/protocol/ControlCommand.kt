/*
 * Builds and parses the phone-to-gun control packet. The constructor checks every field's range,
 * encode writes the 20-byte layout with counters the caller supplies, and decode rebuilds a
 * ControlCommand and pairs it with the counters in a ControlPacket.
 */
package de.fenvizo.protocol

/**
 * Phone -> gun control packet. Total 20 bytes:
 *
 * ```
 * [nibbles: u8]      counters; low nibble = packetCounter, high nibble = commandCounter
 * [IR_ack: u8]
 * [actions: u16 LE]  bitmask, see [ControlAction]
 * [GunID: u8]        1..63
 * [weaponType: u8]   0..11
 * [ammo: u8]         0..255
 * + 13 reserved bytes, sent as 0
 * ```
 */
data class ControlCommand(
    val gunId: Int,
    val weaponType: Int,
    /** Ammo count, a plain `u8`. */
    val ammo: Int = 0,
    val actions: Set<ControlAction> = emptySet(),
    val irAck: Int = 0,
) {
    /**
     * decode also runs this constructor, so a received GunID of 0 or a weapon type of 12 throws
     * IllegalArgumentException, not MalformedPacketException.
     */
    init {
        require(gunId in 1..MAX_GUN_ID) { "GunID must be 1..$MAX_GUN_ID: $gunId" }
        require(weaponType in 0..MAX_WEAPON_TYPE) { "Weapon type must be 0..$MAX_WEAPON_TYPE: $weaponType" }
        require(ammo in 0..255) { "Ammo must fit in one byte: $ammo" }
        require(irAck in 0..255) { "IR_ack must fit in one byte: $irAck" }
    }

    fun encode(packetCounter: Int, commandCounter: Int): ByteArray {
        // Bytes 7 to 19 keep their zero default, which fills the reserved area.
        val packet = ByteArray(SIZE)
        // Only the low four bits of each counter survive, so a packetCounter of 17 is sent as 1.
        packet[0] = nibbles(packetCounter, commandCounter)
        packet[1] = irAck.toByte()
        val mask = actions.fold(0) { acc, action -> acc or action.bit }
        packet[2] = mask.toByte()
        packet[3] = (mask ushr 8).toByte()
        packet[4] = gunId.toByte()
        packet[5] = weaponType.toByte()
        packet[6] = ammo.toByte()
        return packet
    }

    companion object {
        const val SIZE = 20
        const val MAX_GUN_ID = 63
        const val MAX_WEAPON_TYPE = 11

        fun decode(bytes: ByteArray): ControlPacket {
            // Only bytes 0 to 6 are read, so longer input passes and the extra bytes are ignored.
            if (bytes.size < 7) throw MalformedPacketException("Control packet too short: ${bytes.toHex()}")
            val mask = bytes.u16le(2)
            val packetCounter = bytes.lowNibble(0)
            val commandCounter = bytes.highNibble(0)
            val gunId = bytes.u8(4)
            val weaponType = bytes.u8(5)
            val ammo = bytes.u8(6)
            // Mask bits 8 to 15 match no action and are dropped.
            val actions = ControlAction.entries.filter { mask and it.bit != 0 }.toSet()
            val command = ControlCommand(gunId, weaponType, ammo, actions, bytes.u8(1))
            return ControlPacket(packetCounter, commandCounter, command)
        }
    }
}
