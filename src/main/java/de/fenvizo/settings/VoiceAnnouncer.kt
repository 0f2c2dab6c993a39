package de.fenvizo.settings

import android.content.Context
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import de.fenvizo.R
import de.fenvizo.shared.Loot
import de.fenvizo.shared.Weapon
import de.fenvizo.shared.ZoneHazard
import de.fenvizo.ui.weaponNameRes
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Voice announcements of game events through the platform text-to-speech engine. One shared
 * engine, created on first use and kept for the app's lifetime. Availability is reported so the
 * settings screen can tell the user why nothing is spoken.
 */
@Singleton
class VoiceAnnouncer @Inject constructor(
    @ApplicationContext private val context: Context,
    private val settings: SettingsStore,
) {
    /** What speech can do on this device, as reported by the engine's initialization. */
    enum class Availability { UNKNOWN, READY, NO_VOICE, NO_ENGINE }

    private var tts: TextToSpeech? = null

    /**
     * Starts UNKNOWN until the engine's first initialization callback sets it.
     */
    private val _availability = MutableStateFlow(Availability.UNKNOWN)
    val availability: StateFlow<Availability> = _availability.asStateFlow()

    /** The latest text requested before the engine was ready; spoken once it is. */
    private var pending: String? = null

    /** An enemy was spotted. */
    fun spotted() = announce(R.string.voice_spotted)

    /** I was hit; [health] is what remains. */
    fun hit(health: Int) = announce(R.string.voice_hit, health)

    /** I'm out. */
    fun out() = announce(R.string.voice_out)

    /** Names the given weapon. */
    fun weapon(weapon: Weapon) = announce(weaponNameRes(weapon))

    /** The last life is gone. */
    fun noLives() = announce(R.string.voice_no_lives)

    /** Taking zone damage, named by its hazard; [health] is what remains. */
    fun zone(hazard: ZoneHazard?, health: Int) = announce(when (hazard) {
        // A hazard without its own phrase, or a null hazard, falls through to the generic zone
        // message.
        ZoneHazard.FIRE -> R.string.voice_hazard_fire
        ZoneHazard.RADIATION -> R.string.voice_hazard_radiation
        ZoneHazard.COLD -> R.string.voice_hazard_cold
        ZoneHazard.POISON -> R.string.voice_hazard_poison
        ZoneHazard.STORM -> R.string.voice_hazard_storm
        else -> R.string.voice_zone
    }, health)

    /** An airstrike is available. */
    fun airstrikeAvailable() = announce(R.string.voice_airstrike_available)

    /** Loot earned by a streak of [kills], named as a list. */
    fun streakLoot(kills: Int, loot: List<Loot>, weapon: Weapon?) = announce(
        R.string.voice_streak_loot,
        kills,
        loot.map { context.getString(lootName(it, weapon)) }
            .joinToString(context.getString(R.string.loot_and)),
    )

    /** Loot was picked up, named as a list; nothing is said for an empty list. */
    fun looted(loot: List<Loot>, weapon: Weapon?) = if (loot.isEmpty()) Unit else announce(
        R.string.voice_looted,
        loot.map { context.getString(lootName(it, weapon)) }
            .joinToString(context.getString(R.string.loot_and)),
    )

    /** The zone will change soon. */
    fun zoneSoon() = announce(R.string.voice_zone_soon)

    /** A new zone was marked; [last] tells whether it is the final one. */
    fun zoneMarked(last: Boolean) = announce(if (last) R.string.voice_zone_last else R.string.voice_zone_marked)

    /** The zone is shrinking. */
    fun zoneShrinking() = announce(R.string.voice_zone_shrinking)

    /** [team] captured [point]; the point's name is spoken capitalized. */
    fun captured(point: String, team: Int) = announce(
        R.string.voice_captured,
        point.lowercase().replaceFirstChar { it.uppercase() },
        context.getString(TEAM_NAMES[team]),
    )

    /** [seconds] left on a countdown. */
    fun countdown(seconds: Int) = announce(R.string.voice_countdown, seconds)

    /** An airstrike is incoming. */
    fun airstrikeIncoming() = announce(R.string.voice_airstrike_incoming)

    /** A grenade is incoming. */
    fun grenadeIncoming() = announce(R.string.voice_grenade_incoming)

    /** Flag notice: the flag is yours. */
    fun flagYours() = announce(R.string.voice_flag_yours)

    /** Our flag was taken. */
    fun flagOursTaken() = announce(R.string.voice_flag_ours_taken)

    /** [team] has no respawns left. */
    fun noRespawns(team: Int) = announce(
        R.string.voice_no_respawns, context.getString(TEAM_NAMES[team]))

    /** A flag was taken; [team] is named. */
    fun flagTaken(team: Int) = announce(R.string.voice_flag_taken, context.getString(TEAM_NAMES[team]))

    /** A flag was dropped; [team] is named. */
    fun flagDropped(team: Int) = announce(R.string.voice_flag_dropped, context.getString(TEAM_NAMES[team]))

    /** A flag was returned; [team] is named. */
    fun flagReturned(team: Int) = announce(R.string.voice_flag_returned, context.getString(TEAM_NAMES[team]))

    /** A team scored a capture. */
    fun flagScored(team: Int) = announce(R.string.voice_flag_scored, context.getString(TEAM_NAMES[team]))

    /** I respawned. */
    fun respawned() = announce(R.string.voice_respawned)

    /** The game started. */
    fun gameStarted() = announce(R.string.voice_game_started)

    /** The game ended. */
    fun gameEnded() = announce(R.string.voice_game_ended)

    /** I was healed; [health] is the new value. */
    fun healed(health: Int) = announce(R.string.voice_healed, health)

    /** Ammo was resupplied. */
    fun resupplied() = announce(R.string.voice_resupplied)

    /** Ammo was refilled. */
    fun refilled() = announce(R.string.voice_refilled)

    /** The ammo reserve is empty. */
    fun outOfReserve() = announce(R.string.voice_out_of_reserve)

    /** Speaks a test phrase, regardless of the voice setting. */
    fun test() = speak(context.getString(R.string.voice_test))

    /** Starts the text-to-speech engine ahead of the first announcement. */
    fun prepare() {
        // Only creates the engine; the returned instance is not needed here.
        engine()
    }

    /** Speaks only while voice announcements are enabled in the settings. */
    private fun announce(resId: Int, vararg args: Any) {
        // The setting is read on every call, so toggling it takes effect at once without
        // recreating the engine.
        if (settings.settings.value.voice) speak(context.getString(resId, *args))
    }

    /**
     * Unlike announce, this ignores the voice setting, so test can still be heard while
     * announcements are off.
     */
    private fun speak(text: String) {
        Log.d(TAG, "Announce: $text")

        val engine = engine()
        // Before the engine reports readiness (UNKNOWN) and after a failed init (NO_ENGINE,
        // NO_VOICE), text is only stored, so every new request replaces the previous one and only
        // the latest survives.
        if (_availability.value == Availability.READY) {
            // QUEUE_FLUSH drops any utterance still playing, so a newer event cuts off an older
            // one instead of queuing behind it.
            engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID)
        } else {
            pending = text
        }
    }

    /**
     * Creating the engine starts asynchronous initialization; onInit reports the result, so the
     * engine is not ready when this returns. Only one engine is created, on the first call.
     */
    private fun engine(): TextToSpeech = tts ?: TextToSpeech(context) { status ->
        onInit(status)
    }.also { tts = it }

    private fun onInit(status: Int) {
        // The engine may call back before the constructor result is stored in tts, in which case
        // this returns early and availability stays UNKNOWN until a later call.
        val engine = tts ?: return
        // On failure the engine stays stored and is reused, and pending text is kept but never
        // spoken.
        if (status != TextToSpeech.SUCCESS) {
            Log.w(TAG, "No text-to-speech engine ($status)")
            _availability.value = Availability.NO_ENGINE
            return
        }

        // Speech plays as game audio.
        engine.setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build())

        // Speak in the app's own language rather than the engine's default.
        val locale = Locale.forLanguageTag(context.getString(R.string.voice_language))
        // Other results, including available and country or variant matches, count as success;
        // only missing data or an unsupported language blocks speech.
        when (val result = engine.setLanguage(locale)) {
            TextToSpeech.LANG_MISSING_DATA, TextToSpeech.LANG_NOT_SUPPORTED -> {
                Log.w(TAG, "No voice for $locale ($result)")
                _availability.value = Availability.NO_VOICE
                return
            }
            else -> Unit
        }
        // A rate of 1.15 is 15 percent faster than the engine's normal rate of 1.0.
        engine.setSpeechRate(SPEECH_RATE)
        Log.i(TAG, "Text-to-speech ready for $locale")
        _availability.value = Availability.READY

        // A request made before initialization finished is spoken here once the engine is ready;
        // it is cleared first so it is spoken only once.
        pending?.let {
            pending = null
            engine.speak(it, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID)
        }
    }

    private companion object {
        const val TAG = "FenviZo.Voice"
        const val UTTERANCE_ID = "fenvizo"
        const val SPEECH_RATE = 1.15f
    }
}
