package de.fenvizo.shared

import kotlinx.serialization.Serializable

/**
 * The unified map library: playing fields, the maps on them, and the custom blaster names.
 *
 * Names are re-deduplicated after a merge, case-insensitively, among live entries.
 */
@Serializable
data class MapLibrary(
    val fields: List<PlayingField> = emptyList(),
    val maps: List<FieldMap> = emptyList(),
    val blasters: List<BlasterName> = emptyList(),
) {
    val liveFields: List<PlayingField> get() = fields.filterNot { it.deleted }

    fun blasterName(address: String?): String? =
        blasters.firstOrNull { it.address == address }?.name?.takeIf { it.isNotBlank() }

    fun field(id: String?): PlayingField? = fields.firstOrNull { it.id == id && !it.deleted }

    /**
     * A map counts as missing when its field is deleted or unknown, even if the map itself is
     * live.
     */
    fun map(id: String?): FieldMap? = maps.firstOrNull { it.id == id && !it.deleted && field(it.fieldId) != null }

    fun mapsOf(fieldId: String): List<FieldMap> = maps.filter { it.fieldId == fieldId && !it.deleted }

    /** Merges with another library; the newest version of each entry wins. */
    fun merge(other: MapLibrary): MapLibrary {
        val mergedFields = (fields + other.fields).newest({ it.id }) { it.updatedAtMillis to it.deleted }
            .withUniqueNames(PlayingField::id, PlayingField::name, PlayingField::deleted) { f, n -> f.copy(name = n) }
        val mergedMaps = (maps + other.maps).newest({ it.id }) { it.updatedAtMillis to it.deleted }
            .withUniqueNames(FieldMap::id, FieldMap::name, FieldMap::deleted) { m, n -> m.copy(name = n) }
        // Blaster names have no deleted flag, so ties on timestamp go to whichever equal element
        // maxWith keeps.
        val mergedBlasters = (blasters + other.blasters).newest({ it.address }) { it.updatedAtMillis to false }
            .sortedBy { it.address }
        return MapLibrary(mergedFields, mergedMaps, mergedBlasters)
    }

    /** Case-insensitive name dedup over LIVE entries (ids ascending, first one keeps its name). */
    private fun <T> List<T>.withUniqueNames(
        id: (T) -> String,
        name: (T) -> String,
        deleted: (T) -> Boolean,
        rename: (T, String) -> T,
    ): List<T> {
        val taken = mutableSetOf<String>()
        // Sorting by id keeps the renaming the same on every device, whatever order the two lists
        // were concatenated in.
        val renamed = this.filterNot(deleted).sortedBy(id).associate { e ->
            var n = name(e)
            var i = 2
            // Suffixes count up from 2 on the original name, so "A", "a", "A" become "A", "a (2)",
            // "A (3)"; a suffixed name that is itself taken makes the loop try the next number.
            while (!taken.add(n.lowercase())) n = "${name(e)} ($i)".also { i++ }
            id(e) to n
        }
        // Deleted entries are absent from renamed and pass through unchanged; entries keep their
        // own instance when the name did not change.
        return map { e -> renamed[id(e)]?.let { if (it != name(e)) rename(e, it) else e } ?: e }
    }

    /** Last writer wins; deleted beats not-deleted on exactly equal timestamps. */
    private fun <T : Any> List<T>.newest(id: (T) -> String, version: (T) -> Pair<Long, Boolean>): List<T> =
        groupBy(id).values.map { versions -> versions.maxWith(compareBy({ version(it).first }, { version(it).second })) }
}
