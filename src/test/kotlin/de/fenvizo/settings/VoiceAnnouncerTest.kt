/*
 * Drives VoiceAnnouncer against Robolectric's TextToSpeech shadow. After the first hit the test
 * takes the last engine created and calls its init listener by hand with SUCCESS. It then checks
 * three things: the engine's language matches the voice_language string resource, availability is
 * READY, and the hit line was spoken. Once voice is off in the store, spotted() adds nothing.
 */
package de.fenvizo.settings

import android.app.Application
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import de.fenvizo.R
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

// The manifest's FenviZoApp needs the whole app; a plain Application stands in until it compiles.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VoiceAnnouncerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun speaksInTheVoiceLanguageOnlyWhileVoiceIsOn() {
        // Marks Locale.US as available in the shadow engine.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        val store = SettingsStore(context)
        val voice = VoiceAnnouncer(context, store)

        voice.hit(42)
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The hit was requested before init, and it is expected to be spoken once this SUCCESS is
        // delivered.
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)

        assertEquals(Locale.forLanguageTag(context.getString(R.string.voice_language)), engine.currentLanguage)
        assertEquals(VoiceAnnouncer.Availability.READY, voice.availability.value)
        val hit = context.getString(R.string.voice_hit, 42)
        assertEquals(listOf(hit), engine.spokenTextList)

        store.update { it.copy(voice = false) }
        voice.spotted()
        // Still only the earlier hit, because the spotted line is dropped while voice is off.
        assertEquals(listOf(hit), engine.spokenTextList)
    }
}
