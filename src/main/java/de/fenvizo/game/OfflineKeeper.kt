package de.fenvizo.game

import android.util.Log
import de.fenvizo.shared.MapLibrary
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Keeps the offline maps in step with the library: a field with an area gets
 * its map downloaded (again when the area moved), a deleted field loses it.
 */
@Singleton
class OfflineKeeper @Inject constructor(
    private val offlineMap: OfflineMap,
    private val store: LibraryStore,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var job: Job? = null

    fun start() {
        if (job != null) return
        job = scope.launch { store.library.collectLatest(::keep) }
    }

    private suspend fun keep(library: MapLibrary) {
        val infos = offlineMap.infos.value
        library.fields.filter { it.deleted && it.id in infos }.forEach { offlineMap.delete(it.id) }
        for (field in library.liveFields) {
            val area = field.area ?: continue
            val info = infos[field.id]
            if (info != null && info.west == area.west && info.south == area.south && info.east == area.east && info.north == area.north) continue
            // A failed download (offline, area too large) is tried again on the next library change.
            try {
                offlineMap.download(field.id, area.west, area.south, area.east, area.north)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                Log.w(TAG, "Offline map of ${field.name} failed", error)
            }
        }
    }

    private companion object {
        const val TAG = "FenviZo.Offline"
    }
}
