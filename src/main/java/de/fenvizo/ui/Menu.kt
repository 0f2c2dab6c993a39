/*
 * Picks the one screen the app shows. An open menu panel overrides everything; otherwise the game
 * state from GameViewModel selects home, lobby, dashboard, HUD or result. Game state, the
 * server-only flag and blaster state are collected with lifecycle awareness, so each change
 * recomposes the choice. Panels close by setting the choice back to null, except debug, which
 * returns to settings.
 */
package de.fenvizo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.fenvizo.R
import de.fenvizo.shared.Phase
import de.fenvizo.ui.theme.Design

/**
 * Panels that can cover the game screens; as an enum the choice can be kept by rememberSaveable
 * across configuration changes.
 */
private enum class Menu { PICKER, STATS, FIELDS, SETTINGS, DEBUG }

/**
 * The app's root: an open menu panel, else the screen of the game's phase — home while not
 * joined, then lobby, HUD and result. The game master and wide windows watch a running game on
 * the tablet dashboard.
 */
@Composable
fun FenviZoApp(
    viewModel: GameViewModel = hiltViewModel(),
    gunViewModel: GunViewModel = hiltViewModel(),
) {
    val game by viewModel.state.collectAsStateWithLifecycle()
    val serverOnly by viewModel.serverOnly.collectAsStateWithLifecycle()
    val gun by gunViewModel.gun.collectAsStateWithLifecycle()
    // The blaster shoots under the gun id the game gave this player, also when it is linked while joined.
    LaunchedEffect(game.gunId, gun.connected) { game.gunId?.let { gunViewModel.setPlayerId(it.value) } }
    // Null means no panel is open, and the phase checks below decide the screen.
    var menu by rememberSaveable { mutableStateOf<Menu?>(null) }
    // Shared close action for every panel except debug.
    val close = { menu = null }
    val tablet = isTablet()
    Box(Modifier.fillMaxSize().background(Design.current.background).safeDrawingPadding()) {
        when (menu) {
            Menu.PICKER -> GunPickerScreen(onClose = close)
            Menu.STATS -> HistoryScreen(onClose = close)
            Menu.FIELDS -> FieldsScreen(onClose = close)
            Menu.SETTINGS -> SettingsScreen(onClose = close, onOpenDebug = { menu = Menu.DEBUG })
            // Closing debug goes back to settings, where it was opened, not to the game screens.
            Menu.DEBUG -> DebugScreen(onClose = { menu = Menu.SETTINGS })
            null -> when {
                // Only this home row has buttons that open panels, so a panel can only be opened
                // before joining a game.
                !game.joined -> Column {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                        // The blaster icon is lit while the gun reports connected.
                        IconAction(R.drawable.ic_pistol, R.string.connect_blaster, { menu = Menu.PICKER }, lit = gun.connected)
                        IconAction(R.drawable.ic_stats, R.string.stats_open, { menu = Menu.STATS })
                        IconAction(R.drawable.ic_fields, R.string.fields_open, { menu = Menu.FIELDS })
                        Spacer(Modifier.weight(1f))
                        SettingsButton({ menu = Menu.SETTINGS })
                    }
                    HomeScreen(game, viewModel)
                }
                game.phase == Phase.LOBBY -> LobbyScreen(game, viewModel, gunViewModel)
                // This must come before the HUD branch, so a running game goes to the dashboard in
                // server-only mode or on tablets.
                game.phase == Phase.RUNNING && (serverOnly || tablet) -> TabletDashboard(game, viewModel)
                // Any other running game shows the HUD; every phase other than lobby and running
                // falls through to the result screen.
                game.phase == Phase.RUNNING -> HudScreen(game, viewModel, gunViewModel)
                else -> ResultScreen(game, viewModel)
            }
        }
    }
}
