/*
 * Drives the settings screen of the launched app under Robolectric, finding every control by its
 * visible name or position through Screen. The first test flips each setting, checks that the
 * voice test speaks, that the stored AppSettings hold every change and that the light design turns
 * the status bar icons dark, then opens diagnostics and switches the app language, which recreates
 * the activity. The second test adds no available TTS language, so the screen offers the system
 * speech settings instead. Both tests build the text-to-speech engine by opening Settings and
 * report its init by hand before anything depends on it.
 */
package de.fenvizo.ui

import android.app.Application
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.core.view.WindowCompat
import androidx.test.core.app.ApplicationProvider
import de.fenvizo.FenviZoApp
import de.fenvizo.R
import de.fenvizo.settings.AppLanguage
import de.fenvizo.settings.AppSettings
import de.fenvizo.settings.SettingsStore
import de.fenvizo.ui.Screen.click
import de.fenvizo.ui.Screen.settle
import de.fenvizo.ui.Screen.slide
import de.fenvizo.ui.Screen.texts
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(application = FenviZoApp::class, qualifiers = "w400dp-h2000dp")
class SettingsScreenTest {
    /**
     * The application context reads the expected voice test string and opens a SettingsStore on
     * the same stored settings the app writes.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun eachSettingChangesAndPersistsTheVoiceTestSpeaksAndTheDesignRestyles() = Screen.launch().use { scenario ->
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        // The engine is made when the settings screen opens, so the last TextToSpeech instance is
        // fetched only after this click, and its success is then delivered through the listener
        // the screen registered.
        click("Settings")
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        click("TEST VOICE")
        // Exactly one utterance is expected: the voice test string, spoken once.
        assertEquals(listOf(app.getString(R.string.voice_test)), engine.spokenTextList)

        click("Voice announcements")
        click("Vibration")
        click("Headset microphone")
        // Sliders are picked by order: the expected settings below show index 0 as the effects
        // volume (1) and index 1 as the voice volume (0.5).
        slide(0, 1f)
        slide(1, 0.5f)
        click("Team voice")
        // onActivity returns the scenario, not a value, so the status bar flag is copied into a
        // local and returned from the lambda; it is read again after each change.
        val light = { var on = false; scenario.onActivity { on = WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars }; on }
        assertFalse(light())
        click("EMBER DARK")
        click("EMBER LIGHT")
        // Each toggle was clicked once, so voice, vibration and team voice end false while the
        // headset microphone ends true.
        val expected = AppSettings(voice = false, effectsVolume = 1f, vibration = false, designId = "ember_light", teamVoice = false, headsetMicrophone = true, voiceVolume = 0.5f)
        assertEquals(expected, SettingsStore(app).settings.value)
        // The app's bars turn dark on the light design.
        assertTrue(light())

        // The diagnostics page replaces the settings list: its title is shown and the voice test
        // button is gone.
        click("DIAGNOSTICS")
        assertTrue("DIAGNOSTICS" in texts() && "TEST VOICE" !in texts())
        click("Back")
        click("Always use")
        // The activity is recreated in the chosen language, on the same screen.
        click("English", then = false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        settle()
        assertEquals("en", AppLanguage.current(app))
        assertTrue(texts().toString(), "TEST VOICE" in texts())
    }

    @Test
    fun withoutAVoiceForTheLanguageTheSpeechSettingsAreOffered() = Screen.launch().use { scenario ->
        click("Settings")
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // With no language made available in this test, the message appears only after the init
        // result, so this waits for it.
        settle { "No voice is installed for the app language." in texts() }
        click("Open speech settings")
        // Only the action of the next started intent is checked; no settings activity runs.
        scenario.onActivity { assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(it).nextStartedActivity.action) }
        // The block's last value becomes the test's return value, and onActivity returns the
        // scenario, so Unit keeps the test method returning nothing, as JUnit requires.
        Unit
    }
}
