package de.fenvizo.ui

import android.app.Application
import android.speech.tts.TextToSpeech
import androidx.core.view.WindowCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.fenvizo.MainActivity
import de.fenvizo.R
import de.fenvizo.settings.AppLanguage
import de.fenvizo.settings.AppSettings
import de.fenvizo.settings.SettingsStore
import de.fenvizo.ui.Screen.click
import de.fenvizo.ui.Screen.settle
import de.fenvizo.ui.Screen.slide
import de.fenvizo.ui.Screen.texts
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class SettingsScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun eachSettingChangesAndPersistsTheVoiceTestSpeaksAndTheDesignRestyles() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            settle()
            click("Settings")
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
            settle()
            click("TEST VOICE")
            val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            assertEquals(listOf(app.getString(R.string.voice_test)), engine.spokenTextList)

            click("Voice announcements")
            click("Vibration")
            click("Headset microphone")
            slide(0, 1f)
            slide(1, 0.5f)
            click("Team voice")
            click("EMBER DARK")
            click("EMBER LIGHT")
            val expected = AppSettings(voice = false, effectsVolume = 1f, vibration = false, designId = "ember_light", teamVoice = false, headsetMicrophone = true, voiceVolume = 0.5f)
            assertEquals(expected, SettingsStore(app).settings.value)
            scenario.onActivity {
                assertTrue(WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars)
            }

            click("DIAGNOSTICS")
            assertTrue(texts().toString(), "DIAGNOSTICS" in texts() && "TEST VOICE" !in texts())
            click("Back")
            click("Always use")
            click("English")
            assertEquals("en", AppLanguage.current(app))
        }
    }
}
