/*
 * Runs push-to-talk team voice over a VoiceLink: attach opens the link and a main-thread scope,
 * and press starts a coroutine on IO that records PCM, encodes it to Opus (in software below
 * Android 10, with MediaCodec otherwise) and hands each packet to deliver. Packets wait in a
 * bounded queue until onTalkers reports that the floor is granted, then go out in order; losing
 * the floor or being refused stops the capture. Packets from comrades listed by onTalkers go to
 * one Speaker per gun id, and each Speaker decodes on its own coroutine into an AudioTrack. A
 * Bluetooth headset microphone is routed in and out as the setting, the permission and the
 * connected devices change, and detach undoes all of it.
 */
package de.fenvizo.game

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import de.fenvizo.client.SoftwareOpusEncoder
import de.fenvizo.client.VoiceLink
import de.fenvizo.gun.GameFeedback
import de.fenvizo.settings.SettingsStore
import de.fenvizo.shared.Talker
import de.fenvizo.shared.VoiceFrames
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Push-to-talk team voice: records, encodes and sends our speech while the
 * floor is ours, and plays the comrades who are on the air.
 */
@Singleton
class TeamVoice @Inject constructor(
    @ApplicationContext private val context: Context,
    private val feedback: GameFeedback,
    private val settings: SettingsStore,
) {
    /**
     * Set by attach and cleared by detach; while the scope or link is null, capture and playback
     * requests do nothing.
     */
    private var scope: CoroutineScope? = null
    private var link: VoiceLink? = null
    private var capture: Job? = null
    /**
     * One Speaker per gun id, in insertion order. Entries are added only by play and removed only
     * by onTalkers or detach.
     */
    private val speakers = LinkedHashMap<Int, Speaker>()

    /** The comrades on the air, by gun id. */
    private var onAir = emptySet<Int>()

    /**
     * Null when the ToneGenerator cannot be created, and then tone does nothing. The volume is on
     * ToneGenerator's 0 to 100 scale.
     */
    private val tones: ToneGenerator? = runCatching {
        ToneGenerator(AudioManager.STREAM_MUSIC, TONE_VOLUME)
    }.getOrNull()

    /** Whether we are on the air. */
    private val mutableTalking = MutableStateFlow(false)
    val talking: StateFlow<Boolean> = mutableTalking.asStateFlow()

    /** Whether the microphone permission should be asked for. */
    private val mutableNeedsPermission = MutableStateFlow(false)
    val needsPermission: StateFlow<Boolean> = mutableNeedsPermission.asStateFlow()
    /**
     * Makes ask raise needsPermission at most once for the life of this singleton, however often
     * the microphone turns out to be missing.
     */
    private var asked = false

    /**
     * Joins the voice channel, dropping any earlier one.
     */
    fun attach(host: String, profileId: String) {
        // Tearing down first means a repeated attach closes the earlier link, speakers and headset
        // route instead of leaving them running.
        detach()
        // SupervisorJob keeps a failing child, such as one Speaker or the capture, from cancelling
        // the others. Main.immediate keeps play, the talker state and headset routing on the main
        // thread.
        val newScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        val newLink = VoiceLink(
            profileId = profileId,
            scope = newScope,
            log = { Log.i(TAG, it) },
        )
        newLink.connect(host)
        // Play what the comrades send.
        newScope.launch { newLink.heard.collect { play(it) } }
        scope = newScope
        link = newLink
        // Raises the permission request at attach time, so it can be answered before the first
        // press.
        if (!microphoneGranted()) ask()
        // Registered before prepareHeadset so that a headset connecting later is picked up; detach
        // unregisters it.
        audio?.registerAudioDeviceCallback(headsetWatch, null)
        prepareHeadset()
        // Follow the headset setting as it changes.
        newScope.launch { settings.settings.collect { prepareHeadset() } }
    }

    /**
     * Undoes attach in order: the device callback goes first so no headset event arrives during
     * teardown, then the headset route, capture, link and scope go. Cancelling the scope also
     * cancels every Speaker job, and the game volume returns to full.
     */
    fun detach() {
        audio?.unregisterAudioDeviceCallback(headsetWatch)
        if (headsetReady) {
            headsetReady = false
            releaseHeadsetMicrophone()
        }
        // Stops capture before the link disconnects; if we were on air, this plays the end beep.
        stopCapture()
        link?.disconnect()
        scope?.cancel()
        scope = null
        link = null
        speakers.values.forEach(Speaker::close)
        speakers.clear()
        onAir = emptySet()
        feedback.setDuck(1f)
    }

    // --- talking ---------------------------------------------------------

    /** True when the microphone may be used; asks for it otherwise. */
    fun mayRecord(): Boolean {
        val granted = microphoneGranted()
        if (!granted) ask()
        return granted
    }

    private fun microphoneGranted() =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /** Whether the Bluetooth headset microphone has been routed in. */
    @Volatile
    private var headsetReady = false

    private fun ask() {
        if (asked) return
        asked = true
        mutableNeedsPermission.value = true
    }

    /**
     * Called once the permission dialog is done. The permission may now be granted, so the headset
     * microphone is tried again.
     */
    fun permissionAsked() {
        mutableNeedsPermission.value = false
        prepareHeadset()
    }

    /**
     * Presses while a capture is already running are ignored.
     */
    fun press() {
        if (capture == null) startCapture()
    }

    fun release() {
        if (capture != null) stopCapture()
    }

    /**
     * The gun says who is on the air.
     *
     * - A granted button confirms itself with a beep; losing the floor ends
     *   the capture.
     * - A refused press gets a busy tone.
     * - The game is ducked while a comrade holds the floor.
     */
    fun onTalkers(talkers: List<Talker>, granted: Boolean, pressed: Boolean, refused: Boolean) {
        // Beeps only the first time the floor is granted for the current capture. Setting onAirNow
        // is what lets deliver flush the kept speech.
        if (granted && capture != null && !onAirNow) {
            onAirNow = true
            mutableTalking.value = true
            tone(ToneGenerator.TONE_PROP_BEEP, BEEP_MILLIS)
            Log.i(TAG, "On air")
        }
        // While we wait, with the floor neither granted nor refused, the capture keeps running and
        // its packets are kept. It ends when the floor is lost after being held, or when the
        // request is refused.
        if (!granted && capture != null && (onAirNow || refused)) stopCapture()
        // The busy tone needs both refused and pressed, so a refusal without pressed set stays
        // silent.
        if (refused && pressed) tone(ToneGenerator.TONE_PROP_NACK, BUSY_MILLIS)
        // Ducks the game to DUCKED only when someone is talking and the floor isn't ours. With no
        // talkers, or while we hold the floor, the game plays at full volume.
        feedback.setDuck(if (talkers.isNotEmpty() && !granted) DUCKED else 1f)

        // A talker without a gun id counts as id 0. Speakers whose ids have left the air are
        // closed gently, so their queued packets and tail still play.
        val active = talkers.map { it.gunId?.value ?: 0 }.toSet()
        onAir = active
        (speakers.keys - active).forEach { speakers.remove(it)?.closeLater() }
    }

    private fun startCapture() {
        // Does nothing when not attached.
        val currentScope = scope ?: return
        val currentLink = link ?: return
        onAirNow = false
        // Each capture starts with an empty keep queue, so speech from an earlier press is never
        // sent.
        synchronized(kept) { kept.clear() }
        // Recording blocks in AudioRecord.read, so it runs on IO rather than on the scope's main
        // thread.
        capture = currentScope.launch(Dispatchers.IO) {
            record(currentLink)
        }
    }

    private fun stopCapture() {
        val job = capture ?: return
        capture = null
        job.cancel()
        mutableTalking.value = false
        // The end beep sounds only if the floor was actually ours; a capture that never got on air
        // ends silently.
        if (onAirNow) tone(ToneGenerator.TONE_PROP_ACK, BEEP_MILLIS)
        // Drop the speech kept while waiting for the floor.
        onAirNow = false
        synchronized(kept) { kept.clear() }
    }

    /**
     * Written on the main thread by onTalkers and stopCapture and read on IO by deliver, hence
     * volatile.
     */
    @Volatile
    private var onAirNow = false

    /** Speech packets kept while waiting for the floor. */
    private val kept = ArrayDeque<ByteArray>()

    /**
     * Null if the service is unavailable; headset routing then returns without doing anything.
     */
    private val audio: AudioManager? = context.getSystemService(AudioManager::class.java)

    /**
     * Sends a speech packet — or keeps it, if the floor hasn't been won yet.
     */
    private suspend fun deliver(out: VoiceLink, packet: ByteArray) {
        // Before the floor is granted, packets pile up here, and past MAX_KEPT_PACKETS the oldest
        // are dropped. With 20 ms packets, the 150 kept cover the last 3 seconds.
        if (!onAirNow) {
            synchronized(kept) {
                kept.addLast(packet)
                while (kept.size > MAX_KEPT_PACKETS) kept.removeFirst()
            }
            return
        }
        // Takes and clears the backlog under the lock, then sends outside it, so the kept speech
        // goes out first, in recorded order, ahead of the new packet.
        val waiting = synchronized(kept) {
            val all = kept.toList()
            kept.clear()
            all
        }
        waiting.forEach { out.send(it) }
        out.send(packet)
    }

    /** Records, encodes to Opus and delivers until cancelled. */
    private suspend fun record(out: VoiceLink) {
        val frameBytes = 640    // 20 ms of 16 kHz mono PCM16
        val minimum = AudioRecord.getMinBufferSize(VoiceFrames.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // Four frames' worth, 2560 bytes, unless the platform minimum is larger.
        val buffer = max(minimum, frameBytes * 4)

        // The Bluetooth headset's microphone when it is routed in, otherwise
        // the phone's.
        val headset = headsetReady
        // The headset flag was read once above, so routing changes during a capture don't switch
        // this recording's source. The recorder counts only if construction succeeds and it
        // reports STATE_INITIALIZED; otherwise the capture returns with nothing sent.
        val recorder = runCatching {
            AudioRecord(if (headset) MediaRecorder.AudioSource.VOICE_COMMUNICATION else MediaRecorder.AudioSource.MIC, VoiceFrames.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer)
        }.getOrNull()?.takeIf { it.state == AudioRecord.STATE_INITIALIZED }
        if (recorder == null) {
            Log.w(TAG, "No microphone")
            return
        }
        Log.i(TAG, "Microphone: ${if (headset) "Bluetooth headset" else "phone"}")
        // Noise suppression is attached to this recorder's session where the device offers it;
        // create may still return null.
        val canceller = if (NoiseSuppressor.isAvailable()) {
            NoiseSuppressor.create(recorder.audioSessionId)?.also { it.enabled = true }
        } else null
        // Below Android 10 the platform has no Opus encoder.
        val software = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            SoftwareOpusEncoder(VoiceFrames.SAMPLE_RATE)
        } else null
        // Exactly one of software and encoder is non-null, and the loop below branches on
        // software.
        val encoder = if (software == null) MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS).also {
            it.configure(
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, VoiceFrames.SAMPLE_RATE, 1).apply {
                    setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
                },
                null, null, MediaCodec.CONFIGURE_FLAG_ENCODE,
            )
            it.start()
        } else null
        Log.i(TAG, "Opus encoder: ${if (software != null) "software" else "phone"}")
        // The press time, used to log how long the first packet takes.
        val pressed = SystemClock.elapsedRealtime()
        recorder.startRecording()

        // filled moves only on the software path, where reads are gathered until a full 640-byte
        // frame exists. The hardware path queues each read as it arrives.
        val pcm = ByteArray(frameBytes)
        val bufferInfo = MediaCodec.BufferInfo()
        var position = 0L
        var sent = 0
        var filled = 0
        var reason: Throwable? = null
        try {
            while (coroutineContext.isActive) {
                // Reads into pcm starting at filled; on the hardware path filled stays 0.
                val read = recorder.read(pcm, filled, pcm.size - filled)
                // A read of zero or a negative error code is skipped, and the loop reads again
                // without encoding.
                if (read <= 0) continue
                if (software != null) {
                    filled += read
                    if (filled < pcm.size) continue
                    filled = 0
                    // A frame for which the software encoder yields nothing is skipped and not
                    // counted.
                    val packet = software.encode(pcm, pcm.size) ?: continue
                    deliver(out, packet)
                    if (sent == 0) logFirstPacket(pressed)
                    sent++
                    continue
                }
                // Waits up to CODEC_WAIT_US for an input buffer; if none frees up, this read's
                // samples are not queued.
                val input = checkNotNull(encoder).dequeueInputBuffer(CODEC_WAIT_US)
                if (input >= 0) {
                    encoder.getInputBuffer(input)?.also {
                        it.clear()
                        it.put(pcm, 0, read)
                    }
                    encoder.queueInputBuffer(input, 0, read, position, 0)
                    // Timestamps are in microseconds, from the sample count: 640 bytes is 320
                    // samples, which at 16 kHz is 20 000 µs.
                    position += read / 2 * 1_000_000L / VoiceFrames.SAMPLE_RATE
                }
                // Drains every output the encoder has ready without waiting, so packets leave as
                // soon as they are produced.
                while (true) {
                    val slot = encoder.dequeueOutputBuffer(bufferInfo, 0)
                    if (slot < 0) break
                    // Codec config buffers and empty outputs are not speech and are not sent.
                    if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0) {
                        val packet = ByteArray(bufferInfo.size)
                        encoder.getOutputBuffer(slot)?.also {
                            it.position(bufferInfo.offset)
                            it.get(packet)
                        }
                        deliver(out, packet)
                        if (sent == 0) logFirstPacket(pressed)
                        sent++
                    }
                    // Every dequeued slot is handed back, sent or not, so the encoder doesn't run
                    // out of output buffers.
                    encoder.releaseOutputBuffer(slot, false)
                }
            }
        } catch (error: Throwable) {
            // Any failure, cancellation included, is held until the recorder, suppressor and
            // encoder are released, and is then rethrown.
            reason = error
        }
        Log.i(TAG, "Talked: $sent packets")
        runCatching { recorder.stop() }
        recorder.release()
        canceller?.release()
        encoder?.let {
            runCatching { it.stop() }
            it.release()
        }
        // Rethrowing keeps cancellation and errors visible to the coroutine.
        reason?.let { throw it }
    }

    private fun logFirstPacket(pressed: Long) =
        Log.i(TAG, "First packet after ${SystemClock.elapsedRealtime() - pressed} ms")

    // --- the headset -----------------------------------------------------

    /**
     * Starts the headset microphone if the headset is there and allowed.
     * Asked again whenever the permission has just been asked for.
     */
    private fun prepareHeadset() {
        // Reads the current settings value, so each call reflects the latest change.
        val wanted = settings.settings.value.headsetMicrophone
        // The setting turned off releases a headset that this class routed in.
        if (headsetReady && !wanted) {
            headsetReady = false
            releaseHeadsetMicrophone()
        }
        // Goes on only if the headset is not yet routed, we are attached, the setting wants it and
        // the permission is granted. This also keeps repeated device or settings events from
        // routing twice.
        if (headsetReady || link == null || !wanted || !microphoneGranted()) return
        // headsetReady becomes true only if routing worked.
        headsetReady = useHeadsetMicrophone()
        if (headsetReady) Log.i(TAG, "Headset microphone ready")
    }

    @Suppress("DEPRECATION")
    private fun useHeadsetMicrophone(): Boolean {
        val audio = audio ?: return false
        // On Android 12 and later, the first Bluetooth SCO or BLE headset among the communication
        // devices is chosen, and the result is whether setCommunicationDevice accepted it.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val headset = audio.availableCommunicationDevices
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    it.type == AudioDeviceInfo.TYPE_BLE_HEADSET } ?: return false
            audio.mode = AudioManager.MODE_IN_COMMUNICATION
            audio.setCommunicationDevice(headset)
        } else {
            // Before Android 12 the headset microphone is reached over
            // Bluetooth SCO.
            val sco = audio.getDevices(AudioManager.GET_DEVICES_INPUTS)
                .any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
            // Only an SCO input makes routing worth trying; once SCO is started, success is
            // assumed.
            if (!sco) return false
            audio.mode = AudioManager.MODE_IN_COMMUNICATION
            audio.startBluetoothSco()
            audio.setBluetoothScoOn(true)
            true
        }
    }

    @Suppress("DEPRECATION")
    private fun releaseHeadsetMicrophone() {
        val audio = audio ?: return
        // Mirrors useHeadsetMicrophone for each Android version, then returns the audio mode to
        // normal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audio.clearCommunicationDevice()
        } else {
            audio.setBluetoothScoOn(false)
            audio.stopBluetoothSco()
        }
        audio.mode = AudioManager.MODE_NORMAL
    }

    // --- hearing ---------------------------------------------------------

    private fun play(heard: VoiceFrames.Heard) {
        // Packets are dropped when team voice is off or when the sender isn't on the air according
        // to the last onTalkers call.
        if (!settings.settings.value.teamVoice || heard.speaker !in onAir) return
        val scope = scope ?: return
        // The first packet from a gun id creates that gun's Speaker and its decoding coroutine.
        val speaker = speakers.getOrPut(heard.speaker) { Speaker(scope) }
        // With DROP_OLDEST, a full backlog discards its oldest packet instead of blocking the main
        // thread.
        speaker.packets.trySend(heard.packet)
    }

    /**
     * One comrade's speech, decoded and played back.
     */
    private inner class Speaker(scope: CoroutineScope) {
        /**
         * Holds BACKLOG_PACKETS, 40, which at 20 ms a packet is 0.8 s of speech.
         */
        val packets = Channel<ByteArray>(BACKLOG_PACKETS, BufferOverflow.DROP_OLDEST)
        private val job = scope.launch(Dispatchers.IO) { run() }

        /**
         * Used by detach: cancels at once and skips the tail.
         */
        fun close() {
            job.cancel()
        }

        /**
         * Used when the speaker leaves the air: closing the channel ends the loop in run after the
         * queued packets, and then the tail plays out.
         */
        fun closeLater() {
            packets.close()
        }

        private suspend fun run() {
            val decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)
            // The decoder runs at OPUS_RATE, 48 kHz. It is given the identification header, plus
            // the pre-skip and pre-roll as 8-byte nanosecond values.
            decoder.configure(
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, OPUS_RATE, 1).apply {
                    setByteBuffer("csd-0", opusHead())
                    // Codec delay (the pre-skip, 6.5 ms) and seek pre-roll.
                    setByteBuffer("csd-1", nanos(6_500_000))
                    setByteBuffer("csd-2", nanos(SEEK_PREROLL_NS))
                },
                null, null, 0,
            )
            decoder.start()

            var track: AudioTrack? = null
            val bufferInfo = MediaCodec.BufferInfo()
            var position = 0L
            var played = 0
            var heardAt = 0L
            var reason: Throwable? = null
            try {
                // Ends when closeLater closes the channel, or when the job is cancelled.
                for (packet in packets) {
                    // Marks the first packet's arrival for the playback-latency log.
                    if (heardAt == 0L) heardAt = SystemClock.elapsedRealtime()
                    // If no input buffer frees up within CODEC_WAIT_US, this packet is not decoded
                    // and the timestamp doesn't advance.
                    val slot = decoder.dequeueInputBuffer(CODEC_WAIT_US)
                    if (slot >= 0) {
                        decoder.getInputBuffer(slot)?.also {
                            it.clear()
                            it.put(packet)
                        }
                        decoder.queueInputBuffer(slot, 0, packet.size, position, 0)
                        position += 20_000L
                    }
                    while (true) {
                        val slot = decoder.dequeueOutputBuffer(bufferInfo, 0)
                        // A format change replaces the track with one at the rate the decoder
                        // reports, then draining continues.
                        if (slot == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            track?.release()
                            track = this.track(decoder.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE))
                            continue
                        }
                        if (slot < 0) break
                        val pcm = ByteArray(bufferInfo.size)
                        decoder.getOutputBuffer(slot)?.also {
                            it.position(bufferInfo.offset)
                            it.get(pcm)
                        }
                        decoder.releaseOutputBuffer(slot, false)
                        // Output that arrives before any format change gets a track at OPUS_RATE.
                        val speaker = track ?: this.track(OPUS_RATE).also { track = it }
                        // The volume is applied to each buffer, so a change to the setting takes
                        // effect mid-speech.
                        speaker.setVolume(settings.settings.value.voiceVolume)
                        speaker.write(pcm, 0, pcm.size)
                        // Start playing once a little has been buffered.
                        if (++played == JITTER_PACKETS) {
                            speaker.play()
                            Log.i(TAG, "Playing ${SystemClock.elapsedRealtime() - heardAt} ms after the first packet")
                        }
                    }
                }
                // A burst too short to have started playback is played now.
                if (played in 1 until JITTER_PACKETS) track?.play()
                // Let the last words play out.
                delay(TAIL_MILLIS)
            } catch (error: Throwable) {
                // Failures and cancellation are rethrown after the track and decoder are freed.
                reason = error
            }
            Log.i(TAG, "Heard: $played packets")
            track?.runCatching { stop(); release() }
            runCatching { decoder.stop() }
            decoder.release()
            reason?.let { throw it }
        }

        private fun track(rate: Int): AudioTrack {
            // The buffer holds at least two 20 ms frames of 16-bit mono: at 48 kHz, 48 × 20
            // samples × 2 bytes × 2 frames = 3840 bytes.
            val minimum = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val builder = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(max(minimum, rate / 1000 * 20 * 2 * 2))
            // Low-latency mode is requested only on Android 8 and later, where the builder offers
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            }
            return builder.setTransferMode(AudioTrack.MODE_STREAM).build()
        }
    }

    // --- notice ----------------------------------------------------------

    /** Follows Bluetooth headsets coming and going. */
    private val headsetWatch = object : AudioDeviceCallback() {
        // Any new device may be the headset; prepareHeadset returns early if one is already
        // routed.
        override fun onAudioDevicesAdded(devices: Array<out AudioDeviceInfo>) {
            prepareHeadset()
        }

        override fun onAudioDevicesRemoved(devices: Array<out AudioDeviceInfo>) {
            // Only Bluetooth SCO devices, and BLE headsets on Android 12 and later, count as the
            // headset; any other device going away leaves the route alone.
            val lost = devices.any { it.type in HEADSET_TYPES }
            if (lost && headsetReady) {
                headsetReady = false
                releaseHeadsetMicrophone()
                Log.i(TAG, "Headset gone: phone microphone")
            }
        }
    }

    private fun tone(type: Int, millis: Int) {
        tones?.startTone(type, millis)
    }

    private companion object {
        const val TAG = "FenviZo.Voice"
        /**
         * setOfNotNull drops the BLE headset type below Android 12, where takeIf gives null.
         */
        val HEADSET_TYPES = setOfNotNull(
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.S },
        )
        const val BIT_RATE = 16_000
        /**
         * 10 ms, in the microseconds that MediaCodec dequeue calls take.
         */
        const val CODEC_WAIT_US = 10_000L

        /** Time left for the last words to play out. */
        const val TAIL_MILLIS = 400L

        /** Packets queued per speaker; the oldest are dropped. */
        const val BACKLOG_PACKETS = 40

        /** Game volume while a comrade holds the floor. */
        const val DUCKED = 0.3f

        const val TONE_VOLUME = 60
        const val BEEP_MILLIS = 80
        const val BUSY_MILLIS = 250

        /** Decoded packets written before playback starts. */
        const val JITTER_PACKETS = 2

        /** Packets kept at most while waiting for the floor. */
        const val MAX_KEPT_PACKETS = 150

        const val OPUS_RATE = 48_000
        /**
         * 312 samples at 48 kHz is 6.5 ms, the same delay passed as csd-1.
         */
        const val PRE_SKIP = 312
        const val SEEK_PREROLL_NS = 80_000_000L

        /** The Opus identification header the decoder takes as csd-0. */
        fun opusHead(): ByteBuffer = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The buffer is 19 bytes, little-endian: 8 for the magic, then version, channel count,
            // a 2-byte pre-skip, a 4-byte input rate, a 2-byte gain and the mapping family.
            put("OpusHead".toByteArray())
            put(1)                  // version
            put(1)                  // one channel
            putShort(PRE_SKIP.toShort())
            putInt(VoiceFrames.SAMPLE_RATE) // input sample rate
            putShort(0)             // output gain
            put(0)                  // channel mapping family
            // flip leaves position 0 and limit 19, so the codec reads the whole header.
            flip()
        }

        /**
         * An 8-byte little-endian long, the form that csd-1 and csd-2 take here.
         */
        fun nanos(value: Long): ByteBuffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).apply {
            putLong(value)
            flip()
        }
    }
}
