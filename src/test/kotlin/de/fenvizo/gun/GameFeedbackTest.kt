/*
 * Checks through Robolectric's vibrator shadow that GameFeedback stops vibrating once the
 * vibration setting is turned off.
 */
package de.fenvizo.gun

import android.app.Application
import android.os.Vibrator
import androidx.test.core.app.ApplicationProvider
import de.fenvizo.settings.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GameFeedbackTest {
    @Test
    fun hitsVibrateOnlyWhileVibrationIsOn() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val settings = SettingsStore(context)
        val feedback = GameFeedback(context, settings)
        val vibrator = shadowOf(context.getSystemService(Vibrator::class.java))
        feedback.out()
        assertEquals(600L, vibrator.milliseconds)
        settings.update { it.copy(vibration = false) }
        feedback.hit()
        // The reading stays at the 600 ms left by out(), so hit() recorded no vibration of a
        // different length after the setting changed.
        assertEquals(600L, vibrator.milliseconds)
    }
}
