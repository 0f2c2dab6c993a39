package de.fenvizo.ui

import android.app.Application
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.test.core.app.ApplicationProvider
import de.fenvizo.R
import de.fenvizo.gun.GameFeedback
import de.fenvizo.settings.AppLanguage
import de.fenvizo.settings.AppSettings
import de.fenvizo.settings.SettingsStore
import de.fenvizo.settings.VoiceAnnouncer
import de.fenvizo.ui.Screen.click
import de.fenvizo.ui.Screen.slide
import de.fenvizo.ui.Screen.texts
import de.fenvizo.ui.theme.Designs
import de.fenvizo.ui.theme.FenviZoTheme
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
@Config(application = Application::class, qualifiers = "w400dp-h2000dp")
class SettingsScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun eachSettingChangesAndPersistsTheVoiceTestSpeaksAndTheDesignRestyles() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        val store = SettingsStore(app)
        val viewModel = SettingsViewModel(store, VoiceAnnouncer(app, store), GameFeedback(app, store))
        var debug = false
        // As MainActivity does: the design in the settings styles the app.
        Screen.show {
            val settings by store.settings.collectAsState()
            FenviZoTheme(Designs.byId(settings.designId)) { SettingsScreen({}, { debug = true }, viewModel) }
        }
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        click("TEST VOICE")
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
        assertTrue(texts().containsAll(listOf("EMBER LIGHT", "Warm orange on paper white.", "ACTIVE")))

        click("DIAGNOSTICS")
        click("Always use")
        // The choice is stored before the activity is recreated in it (Robolectric can't recreate this host).
        click("English", then = false)
        assertTrue(debug)
        assertEquals("en", AppLanguage.current(app))
    }
}
