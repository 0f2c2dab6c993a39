/*
 * Checks SettingsStore against Robolectric's shared preferences. An update made through one
 * instance is read back by a new one, and an unparseable string under the "settings" key gives the
 * default AppSettings. Designs.byId falls back to the first design for an unknown id, and a
 * sw600dp qualifier makes isTablet true.
 */
package de.fenvizo.settings

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.fenvizo.ui.theme.Designs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aChangePersistsAndAnUnknownDesignFallsBack() {
        SettingsStore(context).update { it.copy(designId = "plasma", voice = false) }

        // A fresh instance shows that the change reached storage and not only memory.
        val reloaded = SettingsStore(context).settings.value
        assertEquals("plasma", Designs.byId(reloaded.designId).id)
        assertFalse(reloaded.voice)
        assertEquals(Designs.all.first(), Designs.byId("no-such-design"))
    }

    @Test
    fun unreadableStoredSettingsGiveTheDefaults() {
        // commit() writes synchronously, so the store built next reads the broken value.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("settings", "{broken").commit()

        assertEquals(AppSettings(), SettingsStore(context).settings.value)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun aWideScreenIsATablet() {
        assertTrue(SettingsStore(context).isTablet())
    }
}
