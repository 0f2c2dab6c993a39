/*
 * Lays out the wide-screen game dashboard in Compose from one GameUiState snapshot and a
 * server-corrected clock value. TabletDashboard picks a landscape or portrait arrangement. It
 * hands the same state, profile and clock value to the header, map and players panels. User input
 * goes back through GameViewModel: map pings, the hold-to-talk button and the leave/end row. The
 * players table sorts its rows on each composition, and each row derives its colours, status word
 * and bars from the player's info and optional live state.
 */
package de.fenvizo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import de.fenvizo.R
import de.fenvizo.game.GameUiState
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.PlayerInfo
import de.fenvizo.shared.PlayerState
import de.fenvizo.shared.Weapon
import de.fenvizo.shared.isAvatar
import de.fenvizo.ui.theme.Design
import de.fenvizo.ui.theme.GameColors

/**
 * True when the window is at least [TABLET_WIDTH] wide.
 */
@Composable
fun isTablet(): Boolean {
    val density = LocalDensity.current
    // containerSize is in pixels, and converting it through the current density gives dp. For
    // example, a 1200 px wide window at density 2.0 is 600 dp and counts as a tablet.
    val widthDp = with(density) { LocalWindowInfo.current.containerSize.width.toDp() }
    return widthDp >= TABLET_WIDTH
}

/**
 * Dashboard for wide screens: header, map, players table and event log on one screen.
 */
@Composable
fun TabletDashboard(game: GameUiState, viewModel: GameViewModel) {
    // rememberServerNow runs before the profile check, so it is called on every composition; with
    // no profile the dashboard draws nothing at all.
    val serverNow = rememberServerNow(game.serverOffsetMillis)
    val profile = game.profile ?: return
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Design.current.background)
            .padding(16.dp),
    ) {
        val gap = 14.dp
        // Landscape puts the map beside the players and the log; portrait stacks them.
        val landscape = maxWidth > maxHeight
        if (landscape) {
            // In landscape the map column takes MAP_SHARE, 60% of the width, and the side column
            // takes the remaining 40%.
            Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                Column(
                    Modifier
                        .weight(MAP_SHARE)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(gap),
                ) {
                    DashboardHeader(game, profile, serverNow, viewModel)
                    // The map's weight(1f) gives it all the column height left below the header.
                    MapPanel(game, viewModel, serverNow, Modifier.weight(1f))
                }
                Column(
                    Modifier
                        .weight(1 - MAP_SHARE)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(gap),
                ) {
                    // The players panel gets a fixed height of 414 dp (see PlayersHeight), and the
                    // event log's weight(1f) takes whatever is left of the column.
                    PlayersPanel(game, profile, serverNow, Modifier.height(PlayersHeight))
                    EventLog(game, Modifier.fillMaxWidth().weight(1f), scroll = true)
                }
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                DashboardHeader(game, profile, serverNow, viewModel)
                // In portrait the header keeps its natural height, and the map gets 55% of the
                // remaining height while the players/log row gets 45%. Inside that row the players
                // table takes 78% of the width and the log 22%.
                MapPanel(game, viewModel, serverNow, Modifier.weight(PORTRAIT_MAP_SHARE))
                Row(
                    Modifier.weight(1 - PORTRAIT_MAP_SHARE),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    PlayersPanel(game, profile, serverNow, Modifier.weight(PLAYERS_SHARE).fillMaxHeight())
                    EventLog(game, Modifier.weight(1 - PLAYERS_SHARE).fillMaxHeight(), scroll = true)
                }
            }
        }
    }
}

/**
 * Top bar: mode, time left, the score in the form the current mode uses, team voice and the
 * leave/end button.
 */
@Composable
private fun DashboardHeader(game: GameUiState, profile: GameProfile, serverNow: Long, viewModel: GameViewModel) {
    // Spectators are left out of both the in-game count and the leader search.
    val playing = game.states.filter { !it.spectator }
    Row(
        Modifier
            .fillMaxWidth()
            .frame(Design.current)
            .background(Design.current.surface, Design.current.tileShape)
            .wrapContentHeight()
            .padding(horizontal = 22.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(22.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the mode cell has a weight, so it absorbs spare width and the other cells keep
        // their natural sizes.
        HeaderCell(stringResource(R.string.dash_mode), Modifier.weight(1f)) {
            Big(profile.name, 26.sp, weight = FontWeight.SemiBold)
        }
        HeaderCell(stringResource(R.string.dash_time_left)) {
            Big(timeLeft(game, serverNow), 34.sp, color = Design.current.accent)
        }
        val assault = game.assault
        // Branches are checked in order, so an assault game shows its status even if ctf or a team
        // flag is also set. Only when no mode-specific score applies does the header fall back to
        // players left or the top killer.
        when {
            assault != null ->
                HeaderCell(stringResource(R.string.dash_score)) {
                    AssaultStatus(assault, null, 28.dp)
                }
            game.ctf ->
                HeaderCell(stringResource(R.string.dash_score)) { FlagStatus(game, serverNow, 30.sp) }
            game.domination ->
                HeaderCell(stringResource(R.string.dash_score)) {
                    TeamBars(game, barHeight = 34.dp, numberSize = 20.sp)
                    PointChips(game.points, 22.dp)
                }
            game.teamMode ->
                HeaderCell(stringResource(R.string.dash_score)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Teams are ordered by their value, with a missing team sorted as 0. Each
                        // team shows tickets when present, otherwise points or kills depending on
                        // scoresPoints.
                        game.teamScores.sortedBy { it.team?.value ?: 0 }.forEach { team ->
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.size(12.dp).background(teamColor(team.team)))
                                Big(
                                    (team.tickets ?: if (game.scoresPoints) team.points else team.kills).toString(),
                                    30.sp,
                                    color = teamColor(team.team),
                                )
                            }
                        }
                    }
                }
            profile.lives > 0 ->
                HeaderCell(stringResource(R.string.dash_left_in_game)) {
                    // For example, 7 non-spectators with 2 eliminated reads "5 / 7".
                    Big("${playing.count { !it.eliminated }} / ${playing.size}", 30.sp)
                }
            else ->
                HeaderCell(stringResource(R.string.dash_leader)) {
                    // Only players with at least one kill qualify. On a tie maxByOrNull keeps the
                    // first in states order, and with no qualifier a dash is shown.
                    val leader = playing.filter { it.kills > 0 }.maxByOrNull { it.kills }
                    Big(
                        leader?.let { "${game.nameOf(it.gunId)} · ${it.kills}" } ?: "–",
                        26.sp,
                    )
                }
        }
        if (profile.teamVoice) {
            // Only the first current talker is named, with a different string when that talker
            // addresses all.
            val talking = game.talkers.firstOrNull()
            HeaderCell(stringResource(R.string.dash_voice)) {
                // Pressing calls talk(true) and releasing calls talk(false), always with all =
                // true from this button.
                HoldToTalk(
                    text =
                        talking?.let {
                            stringResource(
                                if (it.all) R.string.voice_on_air_all else R.string.voice_on_air,
                                it.name,
                            )
                        }
                            ?: stringResource(R.string.voice_hold_all),
                    onAir = talking != null,
                    onHold = { viewModel.talk(it, all = true) },
                )
            }
        }
        // A fixed 140 dp box gives the leave/end control the same width whatever the score cells
        // need.
        Box(Modifier.width(EndWidth)) {
            LeaveOrEndRow(game, viewModel)
        }
    }
}

/**
 * Declared on RowScope so callers can pass Modifier.weight; the uppercased title sits 2 dp above
 * the cell content.
 */
@Composable
private fun RowScope.HeaderCell(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Label(title.uppercase(), size = 11.sp)
        content()
    }
}

@Composable
private fun MapPanel(game: GameUiState, viewModel: GameViewModel, serverNow: Long, modifier: Modifier) {
    // Clipping to the tile shape keeps the map's drawing inside the framed rounded corners.
    Box(
        modifier
            .fillMaxWidth()
            .frame(Design.current)
            .clip(Design.current.tileShape),
    ) {
        // The map fills the panel and passes pings to the view model; Notices, declared later in
        // the same Box, is layered above it.
        GameMap(
            game,
            Modifier.fillMaxSize(),
            viewModel::setPing,
            viewModel::clearPing,
        )
        // Strikes and drops in flight, over the map.
        Box(Modifier.align(Alignment.TopStart).padding(12.dp)) { Notices(game, serverNow) }
    }
}

@Composable
private fun PlayersPanel(game: GameUiState, profile: GameProfile, serverNow: Long, modifier: Modifier) {
    // associateBy keeps the last state for each gunId. Players with no matching state get null and
    // are sorted as not out, with zero kills.
    val states = game.states.associateBy { it.gunId }
    // By team; players who are out or have left come after the rest, most recently out first,
    // then by kills.
    val rows =
        game.players.sortedWith(
            compareBy<PlayerInfo> { it.team?.value ?: 0 }
                .thenBy { player ->
                    val state = states[player.gunId]
                    // Example within one team: an active player, one out at 200 s and one out at
                    // 100 s come in that order. A missing outAtMillis counts as Long.MAX_VALUE and
                    // sorts first in its group.
                    state?.eliminated == true || player.left
                }
                .thenByDescending { (states[it.gunId]?.outAtMillis ?: Long.MAX_VALUE) }
                .thenByDescending { states[it.gunId]?.kills ?: 0 },
        )
    Tile(modifier.fillMaxWidth()) {
        // Headers for the kill and death columns use the same widths as the rows below.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The count is of non-spectator states, so it can differ from the number of rows,
            // which come from game.players.
            Label(
                "${stringResource(R.string.dash_players).uppercase()} · "
                    + "${game.states.count { !it.spectator }}",
                Modifier.weight(1f),
                color = Design.current.accent,
            )
            Label(stringResource(R.string.stat_kills_short), Modifier.width(StatWidth), align = TextAlign.Center)
            Label(stringResource(R.string.stat_deaths_short), Modifier.width(StatWidth).padding(end = 4.dp), align = TextAlign.Center)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Rows are keyed by profile id, which LazyColumn requires to be unique within the
            // list.
            items(rows, key = { it.profileId.value }) { player ->
                PlayerRow(game, profile, player, states[player.gunId], serverNow)
            }
        }
    }
}

@Composable
private fun PlayerRow(
    game: GameUiState,
    profile: GameProfile,
    player: PlayerInfo,
    state: de.fenvizo.shared.PlayerState?,
    serverNow: Long,
) {
    val team = player.team
    val color = if (team != null) teamColor(team) else Design.current.accent
    // Without a team the accent colour is used.
    val gone = player.left || (state?.eliminated == true)
    // A player without state shows 0 health and an empty bar.
    val health = state?.health ?: 0
    // Players who left or are out are drawn dimmed.
    Row(
        Modifier
            .fillMaxWidth()
            .height(RowHeight)
            .background(Design.current.surfaceDeep, Design.current.smallShape),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Team colour strip.
        Box(
            Modifier
                .width(4.dp)
                .fillMaxHeight()
                .background(if (gone) Design.current.track else color),
        )
        // Talking is matched by gunId against every current talker, not only the first one shown
        // in the header.
        val talking = game.talkers.any { it.gunId == player.gunId }
        val picture = game.pictureOf(player)
        // The avatar slot is skipped entirely when there is neither a picture nor a recognised
        // avatar, which moves the name left.
        if (picture != null || isAvatar(player.avatar)) {
            AvatarImage(
                player.avatar,
                size = 32.dp,
                modifier = Modifier.alpha(if (gone) 0.45f else 1f),
                picture = picture,
            )
        }
        // Colour priority is talking, then gone, then normal, so a talking player stays
        // highlighted even when out.
        Text(
            text = player.name + if (talking) "  🎙" else "",
            modifier = Modifier.weight(1f),
            color =
                if (talking) {
                    GameColors.hit
                } else if (gone) {
                    Design.current.textMuted
                } else {
                    Design.current.text
                },
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = Design.current.displayFont,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The weapon icon appears only when the state's weapon id resolves to a Weapon.
        Weapon.byId(state?.weapon)?.let { weapon ->
            Icon(
                weaponIcon(weapon),
                weaponName(weapon),
                modifier = Modifier.size(16.dp),
                tint = if (gone) Design.current.textMuted else Design.current.textSoft,
            )
        }
        // Tactical icons are capped at 110 dp wide and shown only for states that showsTacticals
        // accepts.
        state?.takeIf { showsTacticals(game, it) }?.let { current ->
            TacticalIcons(
                current,
                game,
                size = 16.dp,
                modifier = Modifier.widthIn(max = 110.dp),
                alpha = if (gone) 0.45f else 1f,
            )
        }
        val (status, statusColor) = playerStatus(player, state, serverNow)
        Label(
            status.uppercase(),
            Modifier.width(StatusWidth),
            color = statusColor,
            tracking = 1.sp,
            size = 10.sp,
            singleLine = true,
        )
        val lives = state?.lives
        Box(Modifier.width(LivesWidth), contentAlignment = Alignment.CenterStart) {
            // Lives are drawn as marks only when the profile allows 1 to 5 lives. Other totals
            // fall back to a number, and unknown lives leave the fixed-width box empty so the
            // columns stay aligned.
            if (profile.lives in 1..MAX_MARKS && lives != null) {
                Marks(lives, profile.lives, color, Modifier.height(6.dp))
            } else if (lives != null) {
                Label("♦ $lives", color = color, tracking = 0.sp, size = 11.sp)
            }
        }
        Box(Modifier.width(HealthWidth)) {
            // The fraction is current over profile maximum, so 60 of 100 fills 0.6. The colour
            // comes from healthColor unless the player is gone.
            Bar(
                fraction = health.toFloat() / profile.health,
                color =
                    if (gone) Design.current.track else GameColors.healthColor(health, profile.health),
            )
        }
        Label(
            health.toString(),
            Modifier.width(HealthNumberWidth),
            color = Design.current.textSoft,
            tracking = 0.sp,
            size = 11.sp,
            align = TextAlign.End,
        )
        // A missing state shows 0 kills and 0 deaths.
        Big(
            (state?.kills ?: 0).toString(),
            14.sp,
            Modifier.width(StatWidth),
            color = GameColors.ok,
            align = TextAlign.Center,
        )
        Big(
            (state?.deaths ?: 0).toString(),
            14.sp,
            Modifier.width(StatWidth).padding(end = 4.dp),
            color = GameColors.warning,
            align = TextAlign.Center,
        )
    }
}

/**
 * What a player is doing, in a word, colour-coded.
 */
@Composable
private fun playerStatus(
    player: PlayerInfo,
    state: de.fenvizo.shared.PlayerState?,
    serverNow: Long,
): Pair<String, Color> =
    when {
        // The first matching case wins, and eliminated is checked before offline, so a
        // disconnected player who was eliminated shows as out for good.
        player.left -> stringResource(R.string.dash_status_left) to Design.current.textMuted
        state?.spectator == true ->
            stringResource(R.string.dash_status_watching) to Design.current.textMuted
        state?.eliminated == true ->
            stringResource(R.string.dash_status_out_for_good) to GameColors.hit
        !player.connected -> stringResource(R.string.dash_status_offline) to GameColors.warning
        state != null && !state.alive -> {
            // Seconds round up, so 1500 ms left gives (1500 + 999) / 1000 = 2. A missing respawn
            // time gives 0. A time 2000 ms in the past gives -1, which coerceAtLeast turns into 0.
            val seconds =
                ((state.respawnAtMillis ?: serverNow) - serverNow + 999) / 1000
            stringResource(
                R.string.dash_status_respawn,
                seconds.coerceAtLeast(0),
            ) to GameColors.hitSoft
        }
        else -> stringResource(R.string.dash_status_in_game) to GameColors.ok
    }

/**
 * The border and text switch to the hit colour while the header reports someone on air.
 */
@Composable
private fun HoldToTalk(
    text: String,
    onAir: Boolean,
    onHold: (Boolean) -> Unit,
) {
    // Talks while pressed; releasing stops.
    val ink = if (onAir) GameColors.hit else Design.current.accent
    Body(
        text,
        Modifier
            .border(1.dp, ink, Design.current.smallShape)
            .pointerInput(Unit) {
                // tryAwaitRelease returns whether the press ends in a release or a cancelled
                // gesture, and onHold(false) runs after it in both cases.
                detectTapGestures(
                    onPress = {
                        onHold(true)
                        tryAwaitRelease()
                        onHold(false)
                    },
                )
            }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        color = ink,
        size = 15.sp,
    )
}

/**
 * Width threshold used by isTablet.
 */
private val TABLET_WIDTH = 600.dp
private const val MAP_SHARE = 0.60f

private val StatWidth = 30.dp
private val HealthWidth = 56.dp
/**
 * Row height also feeds PlayersHeight, so changing it resizes the players panel.
 */
private val RowHeight = 26.dp

// Room for the header and twelve rows; further rows scroll inside the list.
private val PlayersHeight = 66.dp + VISIBLE_PLAYERS * (RowHeight + 3.dp)

private val EndWidth = 140.dp
/**
 * Fixed widths for status, lives and health number keep the cells lined up from row to row.
 */
private val StatusWidth = 92.dp
private val LivesWidth = 52.dp
private val HealthNumberWidth = 26.dp

/**
 * With 12 rows, PlayersHeight is 66 + 12 × (26 + 3) = 414 dp, where the 3 dp matches the list
 * spacing.
 */
private const val VISIBLE_PLAYERS = 12
private const val PLAYERS_SHARE = 0.78f

/**
 * Profiles with more lives than this show a numeric lives count instead of marks.
 */
private const val MAX_MARKS = 5
/**
 * Portrait height share of the map. The players/log row gets the remaining 45%.
 */
private const val PORTRAIT_MAP_SHARE = 0.55f
