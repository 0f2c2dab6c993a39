package de.fenvizo.gun

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.VibrationEffect
import android.os.Vibrator
import dagger.hilt.android.qualifiers.ApplicationContext
import de.fenvizo.settings.SettingsStore
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.concurrent.thread

/**
 * Sound effects and vibration for game events. The sounds are rendered by [SoundSynth] once,
 * played at the effects volume and lowered while a team mate talks.
 */
@Singleton
class GameFeedback @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val settings: SettingsStore,
) {
    /**
     * At most four effects sound together; SoundPool stops one to start a fifth.
     */
    private val pool = SoundPool.Builder()
        .setMaxStreams(MAX_STREAMS)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        .build()

    /** Sound pool ids of the sounds loaded so far. */
    private val loaded = ConcurrentHashMap<GameSound, Int>()

    /** Volume factor while someone else talks. */
    @Volatile
    private var duck = 1f

    init {
        // Rendering and writing the WAVs takes a moment; a sound asked for before it is ready is
        // skipped.
        thread(name = "FenviZo.Sounds", isDaemon = true) {
            // The WAVs are written again on every start, in the cache directory.
            val dir = File(context.cacheDir, "sounds").apply { mkdirs() }
            GameSound.entries.forEach { sound ->
                val file = File(dir, "${sound.name}.wav")
                file.writeBytes(SoundSynth.wav(sound))
                // load() works asynchronously: the id can be here before the sample is ready, and
                // an early play of it stays silent.
                loaded[sound] = pool.load(file.path, 1)
            }
        }
    }

    fun shot() = play(GameSound.Gunshot)

    fun empty() = play(GameSound.Empty)

    fun reloadFinished() = play(GameSound.Reload)

    fun hit() {
        play(GameSound.Damage)
        vibrate(HIT_MILLIS)
    }

    fun out() {
        play(GameSound.Defeat)
        vibrate(OUT_MILLIS)
    }

    fun respawned() = play(GameSound.CardGranted)

    fun countdownTick() = play(GameSound.Heal)

    fun ping() = play(GameSound.Laser)

    fun poiEntered() = play(GameSound.CardScan)

    fun gameStarted() {
        play(GameSound.LowAmmo)
        vibrate(HIT_MILLIS)
    }

    fun gameEnded() = play(GameSound.Victory)

    /** Scales the effects, e.g. while a team mate talks; 1 is full volume. */
    fun setDuck(volume: Float) {
        duck = volume
    }

    private fun play(sound: GameSound) {
        // Effects volume 0.8 while ducked to 0.5 plays at 0.4 on both channels; 0 or less plays
        // nothing.
        val volume = settings.settings.value.effectsVolume * duck
        val id = loaded[sound]
        if (volume <= 0f || id == null) return
        // Priority 1, no loop, normal rate.
        pool.play(id, volume, volume, 1, 0, 1f)
    }

    private fun vibrate(millis: Long) {
        if (!settings.settings.value.vibration) return
        // Without a vibrator, nothing happens.
        val vibrator = context.getSystemService(Vibrator::class.java) ?: return
        vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    private companion object {
        const val MAX_STREAMS = 4
        const val HIT_MILLIS = 150L
        const val OUT_MILLIS = 600L
    }
}
