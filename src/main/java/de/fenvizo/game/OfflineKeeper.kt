package de.fenvizo.game

import android.util.Log
import de.fenvizo.shared.GeoBox
import de.fenvizo.shared.MapInfo
import de.fenvizo.shared.MapLibrary
import java.io.FileNotFoundException
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the offline maps in step with the library: a field with an area gets
 * its map downloaded (again when the area moved), a deleted field loses it.
 */
@Singleton
class OfflineKeeper @Inject constructor(
    private val offlineMap: OfflineMap,
    private val store: LibraryStore,
) {
    /** Why the last download of a field's map did not finish. */
    enum class Trouble { OFFLINE, TOO_LARGE, FAILED }

    /**
     * Main.immediate keeps keep() and every download's finally on the main thread, so downloads
     * needs no lock.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var job: Job? = null

    /** One download at a time: [OfflineMap.progress] follows a single one. */
    private val downloading = Mutex()

    /** The running or waiting download of each field, with the area it fetches. */
    private val downloads = mutableMapOf<String, Pair<GeoBox, Job>>()

    private val mutableTroubles = MutableStateFlow<Map<String, Trouble>>(emptyMap())

    /** Fields whose last download failed, by field id; cleared when the next one starts. */
    val troubles: StateFlow<Map<String, Trouble>> = mutableTroubles.asStateFlow()

    fun start() {
        // Further calls do nothing; the collection runs for the life of the singleton.
        if (job != null) return
        job = scope.launch { store.library.collect(::keep) }
    }

    private fun keep(library: MapLibrary) {
        val infos = offlineMap.infos.value
        // Checked against the stored maps as they were when this change arrived.
        library.fields.filter { it.deleted && it.id in infos }.forEach { offlineMap.delete(it.id) }
        for (field in library.fields) {
            // A deleted field counts as having no area, so its running download is cancelled
            // below.
            val area = field.area.takeUnless { field.deleted }
            val running = downloads[field.id]
            // A download of an area that moved or went away is dropped; one still wanted runs on.
            if (running != null && running.first != area) {
                running.second.cancel()
                downloads.remove(field.id)
            }
            // Skips a field with no area, one with a download on record, or one whose stored map
            // already covers exactly this area.
            if (area == null || field.id in downloads || infos[field.id].matches(area)) continue
            // A failed download (offline, area too large) is tried again on the next library change.
            mutableTroubles.update { it - field.id }
            // Started only once it is on record, so its end can tell whether it is still the current one.
            val download = scope.launch(start = CoroutineStart.LAZY) {
                try {
                    // A download waiting for the lock can be cancelled there, before it fetches
                    // anything.
                    downloading.withLock { offlineMap.download(field.id, area.west, area.south, area.east, area.north) }
                } catch (error: Exception) {
                    // A cancelled download records no trouble.
                    if (error is CancellationException) throw error
                    Log.w(TAG, "Offline map of ${field.name} failed", error)
                    val trouble = when {
                        // OfflineMap refuses an area of more than MAX_TILES tiles before fetching anything.
                        error is IllegalArgumentException -> Trouble.TOO_LARGE
                        // FileNotFoundException is an IOException too, but counts as FAILED, not
                        // OFFLINE.
                        error is IOException && error !is FileNotFoundException -> Trouble.OFFLINE
                        else -> Trouble.FAILED
                    }
                    mutableTroubles.update { it + (field.id to trouble) }
                } finally {
                    // Identity check: if this download was replaced meanwhile, the newer one stays
                    // on record.
                    if (downloads[field.id]?.second === coroutineContext[Job]) downloads.remove(field.id)
                }
            }
            // Recorded before start(), so the finally above always finds an entry to compare with.
            downloads[field.id] = area to download
            download.start()
        }
    }

    private companion object {
        const val TAG = "FenviZo.Offline"
    }
}

/** Whether this stored map covers exactly [area]. */
internal fun MapInfo?.matches(area: GeoBox): Boolean =
    this != null && west == area.west && south == area.south && east == area.east && north == area.north
