/*
 * Renders the game's event log as a tile with a kind filter and time-stamped rows. logLine turns
 * each event into its LogKind and a (time, text) pair, or null to leave it out. EventLog drops
 * events of hidden kinds, then lists the rest newest first. LogRow prints each one's time relative
 * to game.startMillis. The hidden kinds are plain names held in saveable state, toggled by the
 * filter chips.
 */
package de.fenvizo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.fenvizo.R
import de.fenvizo.game.GameUiState
import de.fenvizo.shared.GameEvent
import de.fenvizo.shared.ItemOutcome
import de.fenvizo.ui.theme.Design

/** How many lines the log shows without scrolling. */
private const val UNSCROLLED_LINES = 6

/**
 * The game's event log, newest first, filterable by [LogKind]. With [scroll] it fills
 * [modifier] and scrolls; without, it shows the latest few lines.
 */
@Composable
fun EventLog(game: GameUiState, modifier: Modifier = Modifier, scroll: Boolean = false) {
    // Kinds are saved by name, so the filter survives a configuration change.
    var hidden by rememberSaveable { mutableStateOf(emptyList<String>()) }
    // The log is walked newest first. An event is dropped when logLine returns null for it or when
    // its kind is hidden, so every later step sees only visible lines.
    val lines = game.log.asReversed().mapNotNull { event -> logLine(game, event)?.takeIf { it.first.name !in hidden } }
    Tile(modifier, spacing = 6.dp) {
        Label(stringResource(R.string.log_title).uppercase(), color = Design.current.accent, size = 11.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Label(stringResource(R.string.log_filter), Modifier.align(Alignment.CenterVertically), size = 11.sp)
            // One chip per LogKind. A chip is selected while its kind is shown, and a click adds
            // or removes the kind's name in the hidden list.
            LogKind.entries.forEach { kind ->
                FilterChip(
                    selected = kind.name !in hidden,
                    onClick = { hidden = if (kind.name in hidden) hidden - kind.name else hidden + kind.name },
                    label = { Text(stringResource(kind.label), fontSize = 11.sp) },
                )
            }
        }
        // Also shown when events exist but every kind that occurs is hidden, since the check runs
        // after filtering.
        if (lines.isEmpty()) Body(stringResource(R.string.log_empty), color = Design.current.textMuted, size = 13.sp)
        if (scroll) {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) { items(lines) { LogRow(game, it.second) } }
        } else {
            // Lines are newest first, so this shows the six most recent.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) { lines.take(UNSCROLLED_LINES).forEach { LogRow(game, it.second) } }
        }
    }
}

/**
 * Example: with startMillis 10_000 and an event at 135_000, (135_000 − 10_000) / 1_000 = 125 s,
 * printed "2:05". With no start yet, the event time is subtracted from itself, giving 0.
 */
@Composable
private fun LogRow(game: GameUiState, line: Pair<Long, String>) {
    // Minutes and seconds since the start; before it (lobby events) as 0:00.
    val seconds = ((line.first - (game.startMillis ?: line.first)) / 1_000).coerceAtLeast(0)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only the seconds are padded to two digits. Minutes are not wrapped into hours, so 75
        // minutes prints as "75:00".
        Label("%d:%02d".format(seconds / 60, seconds % 60), Modifier.width(40.dp), tracking = 0.sp, size = 12.sp)
        Body(line.second, color = Design.current.text, size = 13.sp)
    }
}

/** The kind and the (time, text) of one event; null for events the log leaves out. */
@Composable
private fun logLine(game: GameUiState, event: GameEvent): Pair<LogKind, Pair<Long, String>>? {
    // Each branch yields the kind and text. The branches that return null leave the whole
    // function, so only loggable events reach the final pair.
    val (kind, text) = when (event) {
        is GameEvent.PlayerJoined -> LogKind.JOINS to stringResource(R.string.log_joined, event.name)
        is GameEvent.PlayerLeft -> LogKind.LEAVES to stringResource(R.string.log_left, game.nameOf(event.gunId))
        is GameEvent.GameStarted -> LogKind.GAME to stringResource(R.string.log_started)
        is GameEvent.GameEnded -> LogKind.GAME to stringResource(R.string.log_ended)
        // The zone hurts a player in their own name.
        is GameEvent.Damaged -> if (event.by == event.target) {
            // A Damaged event whose shooter is its own target is counted as zone damage, not as a
            // hit.
            LogKind.ZONE to stringResource(R.string.log_damage_zone, game.nameOf(event.target))
        } else {
            LogKind.HITS to stringResource(R.string.log_damage, game.nameOf(event.by), game.nameOf(event.target))
        }
        is GameEvent.Died -> LogKind.KILLS to "${game.nameOf(event.killer)} ✕ ${game.nameOf(event.target)}"
        is GameEvent.Respawned -> LogKind.RESPAWNS to stringResource(R.string.log_respawned, game.nameOf(event.gunId))
        is GameEvent.AirstrikeCalled -> LogKind.AIRSTRIKES to stringResource(R.string.log_airstrike, game.nameOf(event.gunId))
        is GameEvent.GrenadeThrown -> LogKind.AIRSTRIKES to stringResource(R.string.log_grenade, game.nameOf(event.gunId))
        is GameEvent.SonarPulsed -> LogKind.CARDS to stringResource(R.string.log_sonar, game.nameOf(event.gunId))
        is GameEvent.ItemUsed -> {
            // The player's name is looked up once and shared by every outcome below.
            val name = game.nameOf(event.gunId)
            // Outcomes are sorted into kinds: heal, resupply, refill and loot go under CARDS, a
            // looted airstrike under AIRSTRIKES, and captures and flag moves under POINTS.
            when (event.outcome) {
                ItemOutcome.HEALED -> LogKind.CARDS to stringResource(R.string.log_healed, name)
                ItemOutcome.RESUPPLIED -> LogKind.CARDS to stringResource(R.string.log_resupplied, name)
                ItemOutcome.REFILLED -> LogKind.CARDS to stringResource(R.string.log_refilled, name)
                ItemOutcome.LOOTED -> LogKind.CARDS to stringResource(R.string.log_looted, name, event.code)
                ItemOutcome.AIRSTRIKE -> LogKind.AIRSTRIKES to stringResource(R.string.log_loot_airstrike, name)
                ItemOutcome.CAPTURED -> LogKind.POINTS to stringResource(R.string.log_captured, name, event.code)
                ItemOutcome.FLAG_TAKEN -> LogKind.POINTS to stringResource(R.string.log_flag_taken, name)
                ItemOutcome.FLAG_SCORED -> LogKind.POINTS to stringResource(R.string.log_flag_scored, name)
                ItemOutcome.FLAG_RETURNED -> LogKind.POINTS to stringResource(R.string.log_flag_returned, name)
                ItemOutcome.FLAG_DROPPED -> LogKind.POINTS to stringResource(R.string.log_flag_dropped, name)
                // A flag coming home names the team taken from the flag code, not the player.
                ItemOutcome.FLAG_HOME -> LogKind.POINTS to stringResource(R.string.log_flag_home, flagTeamName(event.code))
                // Refused uses (cooldown, full, wrong base, …) are not logged.
                else -> return null
            }
        }
        else -> return null
    }
    // The event's own timestamp goes with the text; LogRow turns it into the minutes and seconds
    // since the start.
    return kind to (event.timeMillis to text)
}
