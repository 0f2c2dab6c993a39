/*
 * Hosts the Compose UI under the chosen language and design, and ties two window behaviours to app
 * state. A coroutine watches the game state so the window can appear over the keyguard only during
 * a running match the player has joined. The settings flow picks the design, whose light flag
 * drives the system bar styling.
 */
package de.fenvizo

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dagger.hilt.android.AndroidEntryPoint
import de.fenvizo.game.GameRepository
import de.fenvizo.settings.AppLanguage
import de.fenvizo.settings.SettingsStore
import de.fenvizo.shared.Phase
import de.fenvizo.ui.FenviZoApp
import de.fenvizo.ui.theme.Designs
import de.fenvizo.ui.theme.FenviZoTheme
import javax.inject.Inject
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    @Inject lateinit var settingsStore: SettingsStore
    @Inject lateinit var games: GameRepository

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // While the player has joined a running match, the window may show over the keyguard.
        lifecycleScope.launch {
            // lifecycleScope keeps collecting until the activity is destroyed, so the lock-screen
            // flag follows the match even while the activity is in the background. Mapping to one
            // boolean and dropping repeats means the window is touched only on transitions, e.g.
            // RUNNING to another phase yields a single false.
            games.state
                .map { it.joined && it.phase == Phase.RUNNING }
                .distinctUntilChanged()
                .collect { showOverLockScreen(it) }
        }

        setContent {
            // Collection pauses while the activity is below STARTED and resumes with the latest
            // settings.
            val settings by settingsStore.settings.collectAsStateWithLifecycle()
            val design = Designs.byId(settings.designId)
            // Keyed on the light flag only, so edge-to-edge is reapplied when the design flips
            // between light and dark, not on every settings change; there is nothing to undo on
            // dispose.
            DisposableEffect(design.light) {
                enableEdgeToEdge(
                    statusBarStyle = if (design.light) SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                                     else SystemBarStyle.dark(Color.TRANSPARENT),
                    navigationBarStyle = if (design.light) SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                                         else SystemBarStyle.dark(Color.TRANSPARENT),
                )
                onDispose { }
            }
            FenviZoTheme(design) { FenviZoApp() }
        }
    }

    /** See [onCreate]: window-level overlay over a locked screen, never a wake lock. */
    private fun showOverLockScreen(show: Boolean) {
        // From API 27 the activity methods replace the deprecated window flags used below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(show)
            setTurnScreenOn(show)
        } else {
            @Suppress("DEPRECATION")
            val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            // The same flag pair is cleared on false, undoing an earlier true.
            if (show) window.addFlags(flags) else window.clearFlags(flags)
        }
    }
}
