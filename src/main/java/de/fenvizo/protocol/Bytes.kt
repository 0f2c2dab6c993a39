/*
 * Little-endian readers for decoding packets. Each one masks a signed Byte to 0..255 through u8,
 * and wider reads are built from narrower ones, so u32le combines two u16le reads.
 */
package de.fenvizo.protocol

fun ByteArray.toHex(): String = joinToString("") { "%02X".format(it.toInt() and 0xFF) }

fun ByteArray.u8(index: Int): Int = this[index].toInt() and 0xFF

fun ByteArray.lowNibble(index: Int): Int = u8(index) and 0x0F

fun ByteArray.highNibble(index: Int): Int = u8(index) ushr 4

fun ByteArray.u16le(index: Int): Int = u8(index) or (u8(index + 1) shl 8)

/**
 * Reinterprets the 16 bits as signed: bytes FF FF give 65535 from u16le, then -1.
 */
fun ByteArray.s16le(index: Int): Int = u16le(index).toShort().toInt()

/**
 * Returns Long because unsigned 32-bit values can exceed Int's range.
 */
fun ByteArray.u32le(index: Int): Long = u16le(index).toLong() or (u16le(index + 2).toLong() shl 16)

/** Two nibble counters packed into one byte: high nibble [high], low nibble [low]. */
fun nibbles(low: Int, high: Int): Byte = ((low and 0x0F) or ((high and 0x0F) shl 4)).toByte()

fun ByteArray.requireSize(expected: Int, what: String) {
    if (size != expected) {
        throw MalformedPacketException("$what must be $expected bytes, got $size: ${toHex()}")
    }
}
