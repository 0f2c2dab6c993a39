/*
 * Keeps host statistics in a JSON file: load decodes it or falls back to empty stats, save writes
 * a temp file and renames it over the target, and update chains load, change and save. All three
 * are synchronized on the store, so update's read-modify-write is not interleaved with other calls
 * on the same instance.
 */
package de.fenvizo.server

import de.fenvizo.shared.HostStats
import de.fenvizo.shared.fenviZoJson
import java.io.File
import java.io.IOException

/** File-backed [HostStatsStore] storing kotlinx.serialization JSON. */
class JsonFileHostStatsStore(
    private val file: File,
    private val log: (String) -> Unit = { },
) : HostStatsStore {

    @Synchronized
    override fun load(): HostStats {
        if (!file.exists()) return HostStats()
        return try {
            fenviZoJson.decodeFromString<HostStats>(file.readText())
        } catch (e: Exception) {
            log("Unreadable host statistics in $file, starting fresh: $e")
            // Moves the unreadable file aside under a timestamped name so the next save does not
            // overwrite it.
            file.renameTo(File(file.parentFile, "${file.name}.broken-${System.currentTimeMillis()}"))
            HostStats()
        }
    }

    @Synchronized
    override fun save(stats: HostStats) {
        try {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(fenviZoJson.encodeToString(HostStats.serializer(), stats))
            // If the rename fails, the old file is deleted and the rename retried once.
            if (!tmp.renameTo(file)) {
                file.delete()
                if (!tmp.renameTo(file)) throw IOException("Cannot replace $file")
            }
        } catch (e: IOException) {
            // Only IOException is caught, and it is logged, so callers see no failure.
            log("Saving host statistics failed: $e")
        }
    }

    @Synchronized
    override fun update(change: (HostStats) -> HostStats): HostStats =
        change(load()).also { save(it) }
}
