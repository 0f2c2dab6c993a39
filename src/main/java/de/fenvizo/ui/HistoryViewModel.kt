/*
 * Serves finished games and the host's player records to the UI. The game list is passed straight
 * through from the history. The player list is a separate state that is rebuilt from host stats
 * loaded on IO. Each edit writes the host stats on IO first and then triggers that rebuild, so the
 * list reflects the write.
 */
package de.fenvizo.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.fenvizo.game.GameHistory
import de.fenvizo.game.GameHost
import de.fenvizo.shared.GameStats
import de.fenvizo.shared.ProfileId
import de.fenvizo.shared.PlayerRecord
import de.fenvizo.shared.PlayerRemoval
import de.fenvizo.stats.PlayerRatings
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Finished games from [de.fenvizo.game.GameHistory] and the host's player records
 * from [de.fenvizo.game.GameHost]; file access runs on [Dispatchers.IO].
 */
class HistoryViewModel @Inject constructor(
    private val history: GameHistory,
    private val host: GameHost,
) : ViewModel() {
    val games: StateFlow<List<GameStats>> = history.games

    private val _hostPlayers = MutableStateFlow<List<PlayerRecord>>(emptyList())
    val hostPlayers: StateFlow<List<PlayerRecord>> = _hostPlayers.asStateFlow()

    init {
        // Reload the player records on every change of the game list.
        viewModelScope.launch {
            // Collecting a StateFlow emits its current value at once. So the records are also
            // loaded as soon as the view model starts, and the collector runs until viewModelScope
            // is cancelled.
            history.games.collect { reloadHostPlayers() }
        }
    }

    fun removeHostPlayer(player: ProfileId) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // Appends a timestamped removal entry rather than editing existing player records.
                host.hostStats.update { h ->
                    h.copy(removals = h.removals + PlayerRemoval(player, System.currentTimeMillis()))
                }
            }
            reloadHostPlayers()
        }
    }

    fun deleteGame(game: GameStats) {
        // Runs synchronously on the caller's thread, before the coroutine that edits host stats
        // starts.
        history.delete(game)
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                host.hostStats.update { h ->
                    h.copy(games = h.games.filterNot {
                        // A game is dropped only when both gameId and endMillis match, so other
                        // games sharing the same id are kept.
                        it.gameId == game.gameId && it.endMillis == game.endMillis
                    })
                }
            }
            reloadHostPlayers()
        }
    }

    private suspend fun reloadHostPlayers() {
        // Loading and rating run on IO. The descending sort by rating.mu then runs back on the
        // caller's dispatcher, so the highest rated player comes first.
        _hostPlayers.value = withContext(Dispatchers.IO) {
            PlayerRatings.records(host.hostStats.load()).values
        }.sortedByDescending { it.rating.mu }
    }

    val me get() = history.me
}
