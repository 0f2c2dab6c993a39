package de.fenvizo.client

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusException

/** Opus encoding in software (concentus) for phones whose platform has no Opus encoder (below API 29). */
class SoftwareOpusEncoder(sampleRate: Int) {
    /**
     * One channel (mono), tuned for speech.
     */
    private val encoder = OpusEncoder(sampleRate, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply { setBitrate(BIT_RATE) }
    /**
     * 1275 bytes is the largest Opus packet for one frame; the buffer is reused, so only one
     * encode may run at a time.
     */
    private val packet = ByteArray(MAX_PACKET_BYTES)

    /** Encodes [len] bytes of mono PCM16 (one whole frame); null when the encoder refuses it. */
    fun encode(pcm: ByteArray, len: Int): ByteArray? = try {
        // PCM16 has two bytes per sample: 1920 bytes are 960 samples. copyOf trims the result to
        // the bytes the encoder wrote.
        packet.copyOf(encoder.encode(pcm, 0, len / 2, packet, 0, packet.size))
    } catch (e: OpusException) {
        null
    }

    private companion object {
        const val MAX_PACKET_BYTES = 1275
        /** The bit rate TeamVoice asks of the platform encoder. */
        const val BIT_RATE = 16_000
    }
}
