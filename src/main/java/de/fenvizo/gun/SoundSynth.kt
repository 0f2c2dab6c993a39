package de.fenvizo.gun

import java.io.ByteArrayOutputStream
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sin
import kotlin.random.Random

/**
 * Synthesizes the WAV sound effect for a [GameSound] at runtime.
 */
object SoundSynth {
    /** Sample rate all sounds are rendered at. */
    const val RATE = 44_100

    /**
     * A complete WAV (mono, PCM 16 bit) for [sound].
     */
    fun wav(sound: GameSound): ByteArray = toWav(render(sound))

    fun render(sound: GameSound): FloatArray {
        val raw = when (sound) {
            GameSound.Gunshot -> mix(
                // The crack: a band-limited square wave sweeping from high to low, sharply decaying
                times(lowPass(decay(sweep(1_900.0, 380.0, 0.16, Wave.SQUARE), 18.0), 0.45), 0.6f),
                // A saw sweep an octave up for the stab edge of the shot
                times(lowPass(decay(sweep(3_800.0, 760.0, 0.1, Wave.SAW), 30.0), 0.5), 0.2f),
                // A hard noise burst at the very beginning like the muzzle blast
                times(decay(noise(0.02, 5), 150.0), 0.3f),
            )
            // A darker falling square, a longer noise burst and a deep sine thump
            GameSound.CardScan -> mix(
                times(lowPass(decay(sweep(1_400.0, 180.0, 0.28, Wave.SQUARE), 12.0), 0.35), 0.45f),
                times(decay(noise(0.12, 1), 30.0), 0.55f),
                times(decay(sweep(90.0, 45.0, 0.25, Wave.SINE), 10.0), 0.8f),
            )
            // A dry empty click with no tail
            GameSound.Empty -> concat(clack(1.0f), silence(0.06), clack(0.7f))
            // A laser shot: rising saw in a band-limited frequency
            GameSound.Laser -> concat(
                times(ramp(lowPass(sweep(300.0, 1_600.0, 0.22, Wave.SAW), 0.3)), 0.6f),
                // A quiet harmonic "peng" over it as a thin sparkling high note
                mix(
                    decay(sweep(1_760.0, 1_760.0, 0.25, Wave.SINE), 14.0),
                    times(decay(sweep(2_640.0, 2_640.0, 0.25, Wave.SINE), 20.0), 0.3f),
                ),
            )
            GameSound.Reload -> concat(click(), silence(0.07), click())
            GameSound.Damage -> mix(
                times(
                    fadeOut(tremolo(lowPass(sweep(700.0, 55.0, 0.9, Wave.SAW), 0.22), 11.0)),
                    0.8f,
                ),
                times(fadeOut(lowPass(noise(0.9, 2), 0.05)), 0.5f),
            )
            // A short, quickly decaying triangle blip
            GameSound.Heal -> decay(sweep(1_000.0, 1_000.0, 0.07, Wave.TRIANGLE), 45.0)
            // A sine chime with a faint octave, followed by a quieter echo of the same note
            GameSound.CardGranted -> concat(
                mix(
                    decay(sweep(1_568.0, 1_568.0, 0.45, Wave.SINE), 7.0),
                    times(decay(sweep(3_136.0, 3_136.0, 0.25, Wave.SINE), 16.0), 0.2f),
                ),
                times(decay(sweep(1_568.0, 1_568.0, 0.4, Wave.SINE), 9.0), 0.3f),
            )
            GameSound.Victory -> arpeggio(
                frequencies = listOf(523.25, 659.25, 783.99, 1_046.50),
                noteSeconds = 0.085, lastSeconds = 0.35, wave = Wave.TRIANGLE,
            )
            GameSound.LowAmmo -> arpeggio(
                frequencies = listOf(440.0, 554.37, 880.0),
                noteSeconds = 0.13, lastSeconds = 0.4, wave = Wave.SQUARE, brightness = 0.25,
            )
            GameSound.Defeat -> arpeggio(
                frequencies = listOf(880.0, 659.25, 440.0),
                noteSeconds = 0.16, lastSeconds = 0.6, wave = Wave.SQUARE, brightness = 0.2,
            )
        }
        // Every sound leaves here with the same 0.9 peak, so the gains above only set relative
        // balance within one sound.
        return normalize(raw)
    }

    /** A quiet dry key click: a short dull noise burst under a tiny square bounce. */
    private fun clack(gain: Float): FloatArray = times(
        mix(decay(lowPass(noise(0.05, 3), 0.2), 60.0),
            times(decay(sweep(220.0, 120.0, 0.06, Wave.SQUARE), 50.0), 0.6f)),
        gain,
    )

    /** A short dry click: a brief noise burst with a square-wave edge. */
    private fun click(): FloatArray = mix(
        decay(noise(0.015, 4), 250.0),
        times(decay(sweep(2_000.0, 1_500.0, 0.02, Wave.SQUARE), 200.0), 0.5f),
    )

    /**
     * A short note chain that plays through [frequencies] at [noteSeconds] and holds
     * the last note for [lastSeconds] so the ending still rings out. Each note is a
     * [wave] tone with a sine octave on top, low-passed by [brightness] and mixed
     * into the output at its offset.
     */
    private fun arpeggio(
        frequencies: List<Double>,
        noteSeconds: Double,
        lastSeconds: Double,
        wave: Wave,
        brightness: Double = 0.4,
    ): FloatArray {
        // Notes start noteSeconds apart; only the last note's length adds past the final onset.
        val total = (frequencies.size - 1) * noteSeconds + lastSeconds
        val out = FloatArray(samples(total))
        frequencies.forEachIndexed { index, freq ->
            val last = index == frequencies.lastIndex
            // Non-final notes last 2.5 note steps, so they overlap the next ones; the buffer is
            // not sized for that tail.
            val duration = if (last) lastSeconds else noteSeconds * 2.5
            val note = lowPass(
                mix(
                    times(sweep(freq, freq, duration, wave), 0.6f),
                    times(sweep(freq * 2.0, freq * 2.0, duration, Wave.SINE), 0.25f),
                ),
                brightness,
            )
            // The last note decays slower so it rings out longer
            addInto(decay(note, if (last) 6.0 else 14.0), out, samples(index * noteSeconds))
        }
        return out
    }

    enum class Wave { SINE, SQUARE, SAW, TRIANGLE }

    /**
     * Oscillator whose frequency glides exponentially from [from] to [to]; the phase is
     * accumulated sample by sample so the glide stays continuous.
     */
    fun sweep(from: Double, to: Double, seconds: Double, wave: Wave): FloatArray {
        val n = samples(seconds)
        // Logarithmic span makes the glide exponential: 1900 to 380 Hz halves roughly every 0.43
        // of the duration. Equal from and to give a span of 0, a steady tone.
        val span = ln(to / from)
        var phase = 0.0
        return FloatArray(n) { i ->
            val t = i.toDouble() / n
            val frequency = from * exp(span * t)
            // Wrapping the phase into [0, 1) keeps precision over long sounds; the waveforms below
            // all assume that range.
            phase = (phase + frequency / RATE).rem(1.0)
            when (wave) {
                Wave.SINE -> sin(2.0 * Math.PI * phase).toFloat()
                Wave.SQUARE -> if (phase < 0.5) 1f else -1f
                Wave.SAW -> (2.0 * phase - 1.0).toFloat()
                Wave.TRIANGLE -> (4.0 * kotlin.math.abs(phase - 0.5) - 1.0).toFloat()
            }
        }
    }

    /** White noise from a seeded generator, so each sound renders identically. */
    fun noise(seconds: Double, seed: Int): FloatArray {
        // Fixed seed per call site gives the same noise on every render.
        val random = Random(seed)
        return FloatArray(samples(seconds)) { random.nextFloat() * 2f - 1f }
    }

    fun silence(seconds: Double): FloatArray = FloatArray(samples(seconds))

    /** One-pole low pass; a lower [alpha] means a darker, softer sound. */
    fun lowPass(input: FloatArray, alpha: Double): FloatArray {
        var y = 0f
        return FloatArray(input.size) { i ->
            y += (alpha * (input[i] - y)).toFloat()
            y
        }
    }

    private fun decay(input: FloatArray, rate: Double): FloatArray = FloatArray(input.size) { i ->
        (input[i] * exp(-rate * i / RATE)).toFloat()
    }

    private fun ramp(input: FloatArray): FloatArray =
        FloatArray(input.size) { i -> input[i] * i / input.size }

    private fun fadeOut(input: FloatArray): FloatArray =
        FloatArray(input.size) { i -> input[i] * (1f - i.toFloat() / input.size) }

    private fun tremolo(input: FloatArray, hz: Double): FloatArray =
        FloatArray(input.size) { i ->
            input[i] * (0.65f + 0.35f * sin(2.0 * Math.PI * hz * i / RATE).toFloat())
        }

    private fun times(input: FloatArray, gain: Float): FloatArray =
        FloatArray(input.size) { i -> input[i] * gain }

    private fun addInto(input: FloatArray, target: FloatArray, offset: Int) {
        // Samples falling past the target are dropped silently rather than growing the array.
        for (i in input.indices) if (offset + i < target.size) target[offset + i] += input[i]
    }

    fun mix(vararg parts: FloatArray): FloatArray {
        // Parts of different lengths are summed from the start; shorter ones just end early.
        // Throws on zero parts.
        val out = FloatArray(parts.maxOf { it.size })
        for (part in parts) addInto(part, out, 0)
        return out
    }

    fun concat(vararg parts: FloatArray): FloatArray {
        // Parts are laid end to end with no crossfade.
        val out = FloatArray(parts.sumOf { it.size })
        var offset = 0
        for (part in parts) {
            addInto(part, out, offset)
            offset += part.size
        }
        return out
    }

    /** Normalizes to a 0.9 peak and smooths start and end against clicks. */
    fun normalize(input: FloatArray): FloatArray {
        // The floor keeps an all-silent input from dividing by zero; it then stays silent.
        val peak = input.maxOf { kotlin.math.abs(it) }.coerceAtLeast(1e-6f)
        val fade = samples(0.005)
        return FloatArray(input.size) { i ->
            val edge = minOf(1f, i.toFloat() / fade, (input.size - 1 - i).toFloat() / fade)
            0.9f * (input[i] / peak) * edge
        }
    }

    fun toWav(samples: FloatArray): ByteArray {
        val pcm = ByteArray(samples.size * 2)
        samples.forEachIndexed { i, s ->
            val v = (s.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt()
            // Little-endian order: low byte first, as 16-bit PCM in WAV expects.
            pcm[i * 2] = v.toByte()
            pcm[i * 2 + 1] = (v shr 8).toByte()
        }
        val out = ByteArrayOutputStream(44 + pcm.size)
        fun ascii(s: String) = out.write(s.toByteArray(Charsets.US_ASCII))
        fun int16(v: Int) {
            out.write(v and 0xFF)
            out.write((v shr 8) and 0xFF)
        }
        fun int32(v: Int) {
            int16(v and 0xFFFF)
            // Unsigned shift keeps the sign bit from leaking into the high half.
            int16((v ushr 16) and 0xFFFF)
        }
        ascii("RIFF")
        // RIFF size counts everything after this field: 36 header bytes plus the data.
        int32(36 + pcm.size)
        ascii("WAVE")
        ascii("fmt ")
        int32(16)
        // Format 1 (PCM), then 1 channel.
        int16(1)
        int16(1)
        int32(RATE)
        // Byte rate = rate × 1 channel × 2 bytes; the block align below is likewise 2.
        int32(RATE * 2)
        int16(2)
        int16(16)
        ascii("data")
        int32(pcm.size)
        out.write(pcm)
        return out.toByteArray()
    }

    /**
     * Truncates toward zero, so 0.005 s gives 220 samples (220.5 rounded down) and every length is
     * floored.
     */
    private fun samples(seconds: Double) = (RATE * seconds).toInt()
}
