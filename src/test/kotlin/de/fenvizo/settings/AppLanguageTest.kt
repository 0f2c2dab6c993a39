/*
 * Under a German device locale, checks that AppLanguage.set stores a forceable tag, that current
 * returns it and that wrap puts it first in the context's locales. After the tag is set to an
 * empty string, wrap follows the qualifier's "de" again.
 */
package de.fenvizo.settings

import android.app.Application
import androidx.activity.ComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "de")
class AppLanguageTest {
    @Test
    fun aForcedLanguageIsAppliedByWrapUntilTheSystemOneIsChosen() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Uses whatever tag comes first in forceable, so any entry passes.
        val tag = AppLanguage.forceable.first()

        AppLanguage.set(activity, tag)
        assertEquals(tag, AppLanguage.current(activity))
        assertEquals(tag, AppLanguage.wrap(activity).resources.configuration.locales[0].language)

        AppLanguage.set(activity, "")
        assertEquals("de", AppLanguage.wrap(activity).resources.configuration.locales[0].language)
    }
}
