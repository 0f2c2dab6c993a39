package de.fenvizo.settings

import android.content.Context
import androidx.core.content.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import de.fenvizo.shared.fenviZoJson
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet

/** Persists the app settings as JSON in the private preferences file "settings". */
@Singleton
class SettingsStore @Inject constructor(@param:ApplicationContext private val context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * The file is read only here, at construction; afterwards update keeps memory and file in
     * step.
     */
    private val _settings = MutableStateFlow(load())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    /** Applies [change] and writes the result through. */
    fun update(change: (AppSettings) -> AppSettings) {
        // updateAndGet retries on a concurrent update, so change may run more than once and should
        // have no side effects.
        val next = _settings.updateAndGet(change)
        // Without commit the write is applied in the background; the flow already holds the new
        // value.
        prefs.edit { putString(KEY_SETTINGS, fenviZoJson.encodeToString(AppSettings.serializer(), next)) }
    }

    /** A tablet (smallest width of at least 600 dp) serves games rather than playing them. */
    fun isTablet(): Boolean = context.resources.configuration.smallestScreenWidthDp >= TABLET_DP

    /** Stored settings that no longer decode give the defaults. */
    private fun load(): AppSettings = prefs.getString(KEY_SETTINGS, null)
        ?.let { runCatching { fenviZoJson.decodeFromString(AppSettings.serializer(), it) }.getOrNull() }
        ?: AppSettings()

    private companion object {
        const val KEY_SETTINGS = "settings"
        const val TABLET_DP = 600
    }
}
