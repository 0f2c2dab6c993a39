package de.fenvizo.game

import android.content.Context
import androidx.core.content.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import de.fenvizo.R
import de.fenvizo.gun.GunStore
import de.fenvizo.shared.BlasterName
import de.fenvizo.shared.FieldMap
import de.fenvizo.shared.GeoBox
import de.fenvizo.shared.GeoPoint
import de.fenvizo.shared.MapLibrary
import de.fenvizo.shared.MapPoi
import de.fenvizo.shared.PlayingField
import de.fenvizo.shared.fenviZoJson
import de.fenvizo.shared.withMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Persists the map / field / blaster library, merges incoming libraries into it and carries
 * the one-time migration from the pre-library storage.
 */
@Singleton
class LibraryStore @Inject constructor(
    @ApplicationContext private val context: Context,
    gunStore: GunStore,
    offlineMap: OfflineMap,
) {
    private val prefs = context.getSharedPreferences("library", Context.MODE_PRIVATE)
    /**
     * Loading, and on first start the migration, runs in the constructor, so it happens once per
     * process on whichever thread first injects this singleton.
     */
    private val _library = MutableStateFlow(load(gunStore, offlineMap))

    /** The complete library, entities flagged deleted included. */
    val library: StateFlow<MapLibrary> = _library.asStateFlow()

    /** True when the name is not blank and no other live field has it, case-insensitive. */
    fun fieldNameFree(name: String, id: String?): Boolean =
        name.isNotBlank() && library.value.liveFields.none {
            // Both sides are compared trimmed only on the candidate; stored names are already
            // trimmed by save.
            it.id != id && it.name.equals(name.trim(), ignoreCase = true)
        }

    fun mapNameFree(name: String, id: String?): Boolean =
        name.isNotBlank() && library.value.maps.none {
            // Unlike fields, deleted maps are filtered here by hand, so a tombstone never blocks a
            // name.
            !it.deleted && it.id != id && it.name.equals(name.trim(), ignoreCase = true)
        }

    /** Creates an empty field with the lowest free numbered default name. */
    fun createField(): PlayingField {
        val field = PlayingField(
            id = UUID.randomUUID().toString(),
            name = freeName(R.string.field_default_name) { fieldNameFree(it, null) },
            updatedAtMillis = now(),
        )
        put(field)
        return field
    }

    /** Creates an empty map on a field with the lowest free numbered default name. */
    fun createMap(fieldId: String): FieldMap {
        val map = FieldMap(
            id = UUID.randomUUID().toString(),
            fieldId = fieldId,
            name = freeName(R.string.game_map_default_name) { mapNameFree(it, null) },
            updatedAtMillis = now(),
        )
        put(map)
        return map
    }

    /** Stores the field with its name trimmed; false when the name is taken. */
    fun save(field: PlayingField): Boolean {
        if (!fieldNameFree(field.name, field.id)) return false
        // The copy carries a fresh timestamp so merge lets this version win over the older stored
        // one.
        put(field.copy(name = field.name.trim(), updatedAtMillis = now()))
        return true
    }

    fun save(map: FieldMap): Boolean {
        if (!mapNameFree(map.name, map.id)) return false
        put(map.copy(name = map.name.trim(), updatedAtMillis = now()))
        return true
    }

    /**
     * Marks a field together with its maps deleted; they stay in the library as tombstones.
     */
    fun deleteField(id: String) {
        val lib = library.value
        lib.fields.firstOrNull { it.id == id }?.let {
            put(it.copy(updatedAtMillis = now(), deleted = true))
        }
        // Maps are tombstoned one by one, each with its own put and its own prefs write.
        lib.mapsOf(id).forEach { put(it.copy(updatedAtMillis = now(), deleted = true)) }
    }

    fun deleteMap(id: String) {
        _library.value.maps.firstOrNull { it.id == id }?.let {
            put(it.copy(updatedAtMillis = now(), deleted = true))
        }
    }

    /** Stores a blaster's nickname, trimmed and cut to [MAX_BLASTER_NAME] chars. */
    fun nameBlaster(address: String, name: String) {
        set(library.value.merge(
            MapLibrary(blasters = listOf(BlasterName(address, name.trim().take(MAX_BLASTER_NAME), now())))
        ))
    }

    /** Merges an incoming library; stores only when something changed. */
    fun merge(incoming: MapLibrary) {
        val merged = _library.value.merge(incoming)
        // Skips the prefs write when the merge is a no-op, so repeated identical syncs cost
        // nothing.
        if (merged != _library.value) set(merged)
    }

    /**
     * Every change goes through merge, so local edits follow the same conflict rules as incoming
     * libraries.
     */
    private fun put(field: PlayingField) =
        set(_library.value.merge(MapLibrary(fields = listOf(field))))

    private fun put(map: FieldMap) =
        set(_library.value.merge(MapLibrary(maps = listOf(map))))

    private fun set(lib: MapLibrary) {
        // The flow is updated before the write; apply-style edit means the disk copy may lag
        // briefly.
        _library.update { lib }
        prefs.edit { putString(KEY_LIBRARY, fenviZoJson.encodeToString(lib)) }
    }

    /** The lowest number making the name free — a deleted "Field 2" frees its name again. */
    private fun freeName(res: Int, free: (String) -> Boolean): String =
        (1..Int.MAX_VALUE).asSequence()
            .map { context.getString(res, it) }
            .first(free)

    private fun now() = System.currentTimeMillis()

    private fun load(gunStore: GunStore, offlineMap: OfflineMap): MapLibrary {
        // A stored library that fails to decode yields an empty library instead of rerunning the
        // migration; the bad string stays in prefs until the next set overwrites it.
        prefs.getString(KEY_LIBRARY, null)?.let { return runCatching<MapLibrary> {
            fenviZoJson.decodeFromString(it)
        }.getOrElse { MapLibrary() } }

        // Runs only when no library key exists, and the result is written at once so the import
        // never runs twice, even when it returns an empty library.
        val migrated = migrate(gunStore, offlineMap)
        prefs.edit { putString(KEY_LIBRARY, fenviZoJson.encodeToString(migrated)) }
        return migrated
    }

    /**
     * One-time import of the old storage: the last profile's boundary, the old maps and the
     * legacy offline tiles become one field with its maps.
     */
    private fun migrate(gunStore: GunStore, offlineMap: OfflineMap): MapLibrary {
        val last = gunStore.lastProfile
        val oldMaps = context.getSharedPreferences("maps", Context.MODE_PRIVATE)
            .getString("maps", null)?.let { runCatching { oldMaps(it) }.getOrNull() }
            ?: emptyList()
        val box = offlineMap.legacy
        // Nothing old to import: an empty library is stored, so later starts skip the migration.
        if (box == null && oldMaps.isEmpty() && last?.field.isNullOrEmpty() && last?.pois.isNullOrEmpty())
            return MapLibrary()

        val now = now()
        val lastField = last?.field.orEmpty()
        val parentField = oldMaps.firstOrNull()?.field.orEmpty()
        // The last profile's boundary wins; the first old map's boundary is the fallback.
        val boundary = lastField.ifEmpty { parentField }
        val field = PlayingField(
            id = UUID.randomUUID().toString(),
            name = context.getString(R.string.field_first_name),
            boundary = boundary,
            area = box?.let { GeoBox(it.west, it.south, it.east, it.north) },
            updatedAtMillis = now,
        )
        val maps = oldMaps.map {
            FieldMap(
                it.id,
                field.id,
                it.name,
                listOfNotNull(it.modeId),
                // a map repeating the field's boundary keeps no boundary of its own
                if (it.field == boundary) emptyList() else it.field,
                it.pois,
                now,
            )
        }.ifEmpty { listOfNotNull(
            last?.pois?.takeIf { it.isNotEmpty() }?.let {
                // Only when no old maps exist do the last profile's POIs become a single new map.
                FieldMap(UUID.randomUUID().toString(), field.id,
                    context.getString(R.string.game_map_first_name), markers = it, updatedAtMillis = now)
            }
        ) }
        // Legacy tiles are handed to the new field only when a legacy box existed.
        if (box != null) offlineMap.adoptLegacy(field.id)
        // The profile is pointed at the map it used before, or the first imported map when that id
        // is gone or absent; with no maps it gets null.
        if (last != null) gunStore.lastProfile = last.withMap(field, maps.find { it.id == last.mapId } ?: maps.firstOrNull())
        return MapLibrary(fields = listOf(field), maps = maps)
    }

    /** The old map entry — read by the import only. */
    private class OldMap(
        val id: String,
        val name: String,
        val modeId: String?,
        val field: List<GeoPoint>,
        val pois: List<MapPoi>,
    )

    /**
     * Parsed by hand so missing modeId, field or pois default to null or empty; a missing id or
     * name throws, and the caller then drops all old maps.
     */
    private fun oldMaps(json: String): List<OldMap> =
        fenviZoJson.parseToJsonElement(json).jsonArray.map {
            val obj = it.jsonObject
            OldMap(
                id = obj.getValue("id").jsonPrimitive.content,
                name = obj.getValue("name").jsonPrimitive.content,
                modeId = obj["modeId"]?.jsonPrimitive?.contentOrNull,
                field = obj["field"]?.let { f -> fenviZoJson.decodeFromJsonElement(ListSerializer(GeoPoint.serializer()), f) }
                    ?: emptyList(),
                pois = obj["pois"]?.let { p -> fenviZoJson.decodeFromJsonElement(ListSerializer(MapPoi.serializer()), p) }
                    ?: emptyList(),
            )
        }

    companion object {
        private const val KEY_LIBRARY = "library"
        /**
         * Longer nicknames are cut to this many chars in nameBlaster.
         */
        const val MAX_BLASTER_NAME = 24
    }
}
