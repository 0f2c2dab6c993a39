package de.fenvizo.game

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import de.fenvizo.gun.GunStore
import de.fenvizo.shared.GameStats
import de.fenvizo.shared.ProfileId
import de.fenvizo.shared.fenviZoJson
import de.fenvizo.stats.CareerStats
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Persists finished games to disk, one [GameStats] JSON file per game.
 *
 * Career numbers aren't stored separately; they're recomputed from the games via
 * [CareerStats]. Persistence is best-effort: an unreadable file is skipped, never
 * fatal.
 */
@Singleton
class GameHistory @Inject constructor(
    @ApplicationContext context: Context,
    private val store: GunStore,
) {
    private val dir = File(context.filesDir, "games")
    /**
     * SupervisorJob keeps one failed write from cancelling later saves or deletes.
     */
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _games = MutableStateFlow<List<GameStats>>(emptyList())
    val games: StateFlow<List<GameStats>> = _games.asStateFlow()

    /** The local profile. */
    val me: ProfileId get() = ProfileId(store.profileId)

    init {
        // Load persisted games off the main thread; merge (don't clobber) anything saved meanwhile.
        io.launch {
            // listFiles returns null when the directory doesn't exist yet (first launch), giving
            // an empty history.
            val loaded = (dir.listFiles { f -> f.extension == "json" } ?: emptyArray())
                .mapNotNull { file ->
                    runCatching { fenviZoJson.decodeFromString(GameStats.serializer(), file.readText()) }
                        .onFailure { Log.w(TAG, "Unreadable game file ${file.name}", it) }
                        .getOrNull()
                }
            // Games saved before loading finished are already in the list; distinctBy keeps the
            // in-memory copy (listed first) over the disk copy with the same key, newest first.
            _games.update { (it + loaded).distinctBy(::key).sortedByDescending { g -> g.endMillis } }
            Log.i(TAG, "Loaded ${loaded.size} games")
        }
    }

    /** Saves [stats]; idempotent. Unranked games aren't stored. */
    fun save(stats: GameStats) {
        if (!stats.profile.ranked) return
        // Same key means already saved, so repeat calls write nothing and keep the list unchanged.
        if (_games.value.any { key(it) == key(stats) }) return
        _games.update { (it + stats).sortedByDescending { g -> g.endMillis } }
        io.launch {
            // A failed write (storage full, I/O error) keeps the game in memory and is only logged.
            runCatching {
                dir.mkdirs()
                File(dir, "${key(stats)}.json").writeText(fenviZoJson.encodeToString(GameStats.serializer(), stats))
            }
                .onSuccess { Log.i(TAG, "Saved game ${stats.gameId}") }
                .onFailure { Log.w(TAG, "Could not save game ${stats.gameId}", it) }
        }
    }

    /** Deletes [stats] from the history (memory + disk). */
    fun delete(stats: GameStats) {
        // Memory is updated at once and the file removed in the background, so the UI doesn't wait
        // on disk.
        _games.update { it.filterNot { g -> key(g) == key(stats) } }
        io.launch {
            File(dir, "${key(stats)}.json").delete()
            Log.i(TAG, "Deleted game ${stats.gameId}")
        }
    }

    /** Career numbers for the local profile, derived from every saved game. */
    fun career(): CareerStats = CareerStats.of(me, games.value)

    /**
     * File name and dedup identity: gameId keeps only letters, digits and '-', then the end time
     * is appended. Example: gameId "a/b 7" ending at 1700 gives "ab7-1700". Two ids that differ
     * only in stripped characters and share an end time collide.
     */
    private fun key(stats: GameStats) =
        "${stats.gameId.filter { it.isLetterOrDigit() || it == '-' }}-${stats.endMillis}"

    private companion object {
        const val TAG = "FenviZo.History"
    }
}
