package de.fenvizo.protocol

/**
 * A TLV entry. Wire layout: `[tag: u16 LE][length: u8][value: length bytes]`.
 */
interface ConfigEntry {
    val tag: Int

    /** Raw value bytes. */
    fun value(): ByteArray

    fun encode(): ByteArray {
        val value = value()
        // Length is a single byte, so values over 255 bytes are truncated silently in the length
        // field.
        return byteArrayOf(tag.toByte(), (tag ushr 8).toByte(), value.size.toByte()) + value
    }
}
