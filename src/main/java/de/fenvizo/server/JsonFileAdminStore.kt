package de.fenvizo.server

import de.fenvizo.shared.Admins
import de.fenvizo.shared.fenviZoJson
import java.io.File
import java.io.IOException

/** Atomic JSON file for the admins: written to a temp file, renamed over the target. */
class JsonFileAdminStore(
    private val file: File,
    private val log: (String) -> Unit = {},
) : AdminStore {
    @Synchronized
    override fun load(): Admins {
        // A missing file is created at once, so the next load reads the file instead.
        if (!file.exists()) return Admins().also { save(it) }
        return try {
            fenviZoJson.decodeFromString(Admins.serializer(), file.readText())
        } catch (e: Exception) {
            // The unreadable file is moved aside before an empty roster is saved, so the stored
            // admins are not lost.
            log("Unreadable admins in $file, starting fresh: $e")
            file.renameTo(File(file.parentFile, "${file.name}.broken-${System.currentTimeMillis()}"))
            Admins().also { save(it) }
        }
    }

    @Synchronized
    override fun save(admins: Admins) {
        try {
            file.parentFile?.mkdirs()
            // The temp file sits beside the target so the rename stays on one file system.
            val temp = File(file.parentFile, "${file.name}.tmp")
            temp.writeText(fenviZoJson.encodeToString(Admins.serializer(), admins))
            // On some platforms rename fails when the target exists; deleting first retries,
            // leaving a short gap with no file.
            if (!temp.renameTo(file)) {
                file.delete()
                if (!temp.renameTo(file)) throw IOException("Cannot replace $file")
            }
        } catch (e: IOException) {
            // Write failures are only logged; callers keep running with the in-memory roster
            // unsaved.
            log("Saving admins failed: $e")
        }
    }
}
