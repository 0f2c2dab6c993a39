package de.fenvizo.shared

/**
 * Voice frames over the wire: phone → server and server → listener.
 *
 * Each frame starts with a version byte; the server forwards the encoded
 * codec packets without looking inside them.
 */
object VoiceFrames {
    const val VERSION: Byte = 1

    /** Speaker number of the game master. */
    const val GAME_MASTER = 0

    /** Sample rate of the voice path, in Hz. */
    const val SAMPLE_RATE = 16_000

    /** Length of one voice frame, in ms. */
    const val FRAME_MILLIS = 20

    /** Hard cap on a single talk burst, in ms. */
    const val MAX_TALK_MILLIS = 30_000L

    /** Phone → server: version, u16 sequence, then the encoded codec packet. */
    fun toServer(seq: Int, packet: ByteArray): ByteArray =
        byteArrayOf(VERSION, (seq shr 8).toByte(), seq.toByte()) + packet

    /** A frame from a phone: sequence and encoded codec packet; null on wrong version or too short. */
    fun fromPhone(frame: ByteArray): Pair<Int, ByteArray>? {
        // At least one packet byte after the 3-byte header is required, so a header-only frame
        // yields null.
        if (frame.size < 4 || frame[0] != VERSION) return null
        // Bytes are masked to 0..255 before shifting, or a sign-extended high byte would make the
        // sequence negative.
        val seq = (frame[1].u8() shl 8) or frame[2].u8()
        return seq to frame.copyOfRange(3, frame.size)
    }

    /** Server → listener: phone frame with swapped header (version, speaker id). */
    fun toListeners(speaker: Int, phoneFrame: ByteArray): ByteArray =
        byteArrayOf(VERSION, speaker.toByte()) + phoneFrame.copyOfRange(1, phoneFrame.size)

    /** A frame forwarded by the server: speaker number, u16 sequence, encoded codec packet. */
    fun fromServer(frame: ByteArray): Heard? {
        // The forwarded header is 4 bytes (version, speaker, u16 sequence), so at least 5 bytes
        // guarantee a non-empty packet.
        if (frame.size < 5 || frame[0] != VERSION) return null
        val speaker = frame[1].u8()
        val seq = (frame[2].u8() shl 8) or frame[3].u8()
        return Heard(speaker, seq, frame.copyOfRange(4, frame.size))
    }

    class Heard(val speaker: Int, val seq: Int, val packet: ByteArray)

    /**
     * Without the mask, bytes 0x80..0xFF would read as negative ints.
     */
    private fun Byte.u8(): Int = toInt() and 0xFF
}
