package de.fenvizo.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.fenvizo.game.GameRepository
import de.fenvizo.game.GameUiState
import de.fenvizo.game.LibraryStore
import de.fenvizo.game.OfflineKeeper
import de.fenvizo.game.OfflineMap
import de.fenvizo.game.matches
import de.fenvizo.shared.FieldMap
import de.fenvizo.shared.GeoBox
import de.fenvizo.shared.GeoPoint
import de.fenvizo.shared.MapLibrary
import de.fenvizo.shared.MapPoi
import de.fenvizo.shared.PlayingField
import de.fenvizo.shared.PoiCode
import de.fenvizo.shared.PoiKind
import javax.inject.Inject
import kotlin.math.cos
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/** What is being drawn on [FieldEditMap]. */
enum class EditTarget { FIELD_OUTLINE, MAP_OUTLINE, MARKERS }

/**
 * An outline or a marker set being edited and not yet saved. New markers get [card] and [kind].
 */
data class FieldEdit(
    val target: EditTarget,
    val fieldId: String,
    val mapId: String? = null,
    val points: List<GeoPoint> = emptyList(),
    val markers: List<MapPoi> = emptyList(),
    val card: PoiCode = PLACEABLE_CARDS.first(),
    val kind: PoiKind = PoiKind.QR,
)

/** Where a field's offline map stands; [fraction] of a running download. */
data class OfflineStatus(val state: State, val fraction: Float = 0f) {
    enum class State { NO_AREA, TOO_LARGE, DOWNLOADING, READY, WAITING, FAILED }
}

/**
 * The fields screen: the library's fields and their maps, the offline map of each field, and the
 * outline or markers being edited.
 */
class FieldsViewModel @Inject constructor(
    private val store: LibraryStore,
    offlineMap: OfflineMap,
    keeper: OfflineKeeper,
    repository: GameRepository,
) : ViewModel() {
    val library: StateFlow<MapLibrary> = store.library

    /** The joined game, whose offline map the editor shows when it has one. */
    val game: StateFlow<GameUiState> = repository.state

    /** The offline map of every live field, by field id. */
    val offline: StateFlow<Map<String, OfflineStatus>> =
        combine(store.library, offlineMap.infos, offlineMap.progress, keeper.troubles) { library, infos, progress, troubles ->
            library.liveFields.associate { field ->
                val area = field.area
                // Order matters: a field without an area has nothing to download. A running
                // download of this field wins over a stored map. Troubles only count when the
                // stored map does not fit the area.
                field.id to when {
                    area == null -> OfflineStatus(OfflineStatus.State.NO_AREA)
                    // progress pairs the downloading field's id with its fraction, and only one
                    // field is downloading at a time.
                    progress?.first == field.id -> OfflineStatus(OfflineStatus.State.DOWNLOADING, progress.second)
                    // READY only when `matches` accepts the stored info for the field's current
                    // area.
                    infos[field.id].matches(area) -> OfflineStatus(OfflineStatus.State.READY, 1f)
                    else -> when (troubles[field.id]) {
                        OfflineKeeper.Trouble.OFFLINE -> OfflineStatus(OfflineStatus.State.WAITING)
                        OfflineKeeper.Trouble.TOO_LARGE -> OfflineStatus(OfflineStatus.State.TOO_LARGE)
                        OfflineKeeper.Trouble.FAILED -> OfflineStatus(OfflineStatus.State.FAILED)
                        // Waiting for its turn behind another field's download.
                        null -> OfflineStatus(OfflineStatus.State.DOWNLOADING)
                    }
                }
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    private val mutableEdit = MutableStateFlow<FieldEdit?>(null)
    val edit: StateFlow<FieldEdit?> = mutableEdit.asStateFlow()

    /** Creates a field and returns its id. */
    fun createField(): String = store.createField().id

    /** Renames the field; false when the name is blank or taken. */
    fun rename(field: PlayingField, name: String): Boolean = store.save(field.copy(name = name))

    fun deleteField(id: String) = store.deleteField(id)

    fun createMap(fieldId: String) {
        store.createMap(fieldId)
    }

    fun rename(map: FieldMap, name: String): Boolean = store.save(map.copy(name = name))

    fun deleteMap(id: String) = store.deleteMap(id)

    fun editOutline(field: PlayingField) {
        mutableEdit.value = FieldEdit(EditTarget.FIELD_OUTLINE, field.id, points = field.boundary)
    }

    /** An empty map outline stands for the field's own. */
    fun editOutline(map: FieldMap) {
        mutableEdit.value = FieldEdit(EditTarget.MAP_OUTLINE, map.fieldId, map.id, points = map.boundary)
    }

    fun editMarkers(map: FieldMap) {
        mutableEdit.value = FieldEdit(EditTarget.MARKERS, map.fieldId, map.id, markers = map.markers)
    }

    /**
     * Does nothing while no edit is open, as does the next choose.
     */
    fun choose(card: PoiCode) = mutableEdit.update { it?.copy(card = card) }

    fun choose(kind: PoiKind) = mutableEdit.update { it?.copy(kind = kind) }

    /** Adds a corner, or places the chosen marker; a unique marker moves there from where it was. */
    fun tap(at: GeoPoint) = mutableEdit.update { edit ->
        when (edit?.target) {
            null -> null
            EditTarget.MARKERS -> {
                // A unique card keeps one marker: earlier markers with the same code are dropped.
                // Markers whose code does not parse are never dropped here.
                val kept = if (edit.card.unique) edit.markers.filterNot { PoiCode.parse(it.code) == edit.card } else edit.markers
                // Appended last, so undo removes the marker placed most recently.
                edit.copy(markers = kept + MapPoi(edit.card.text, at.latitude, at.longitude, edit.kind))
            }
            else -> edit.copy(points = edit.points + at)
        }
    }

    /** Removes the corner or marker nearest to [at] within [TOUCH_DP]; false when none is that close. */
    fun longPress(at: GeoPoint, distance: (GeoPoint, GeoPoint) -> Double): Boolean {
        val edit = mutableEdit.value ?: return false
        val places = if (edit.target == EditTarget.MARKERS) edit.markers.map { GeoPoint(it.latitude, it.longitude) } else edit.points
        // Ties go to the first in the list, and an empty list returns false. The distance lambda
        // has to measure in the same unit as TOUCH_DP.
        val nearest = places.indices.minByOrNull { distance(places[it], at) } ?: return false
        if (distance(places[nearest], at) > TOUCH_DP) return false
        mutableEdit.value = if (edit.target == EditTarget.MARKERS) {
            // Removes by index, so only one of two markers on the same spot goes.
            edit.copy(markers = edit.markers.filterIndexed { i, _ -> i != nearest })
        } else {
            edit.copy(points = edit.points.filterIndexed { i, _ -> i != nearest })
        }
        return true
    }

    /** Takes back the last corner or marker. */
    fun undo() = mutableEdit.update {
        // Only the last entry is dropped. A unique marker that moved is removed, not put back
        // where it was.
        if (it?.target == EditTarget.MARKERS) it.copy(markers = it.markers.dropLast(1)) else it?.copy(points = it.points.dropLast(1))
    }

    /**
     * Empties both lists whatever the target is.
     */
    fun clear() = mutableEdit.update { it?.copy(points = emptyList(), markers = emptyList()) }

    fun cancelEdit() {
        mutableEdit.value = null
    }

    /** Stores the edit; a field outline also sets the area its offline map covers. */
    fun save() {
        val edit = mutableEdit.value ?: return
        val library = store.library.value
        when (edit.target) {
            // If the field or map was deleted meanwhile, nothing is stored. The edit still closes
            // below.
            EditTarget.FIELD_OUTLINE -> library.field(edit.fieldId)?.let {
                // An outline with fewer than three corners stores a null area, so the field shows
                // as NO_AREA.
                store.save(it.copy(boundary = edit.points, area = areaAround(edit.points)))
            }
            EditTarget.MAP_OUTLINE -> library.map(edit.mapId)?.let { store.save(it.copy(boundary = edit.points)) }
            EditTarget.MARKERS -> library.map(edit.mapId)?.let { store.save(it.copy(markers = edit.markers)) }
        }
        mutableEdit.value = null
    }

    private companion object {
        /** Room around the outline that the offline map also covers. */
        const val AREA_MARGIN_METERS = 150.0
        const val METERS_PER_DEGREE = 111_320.0

        /** The outline's bounding box widened by the margin; null without an outline. */
        fun areaAround(outline: List<GeoPoint>): GeoBox? {
            if (outline.size < 3) return null
            val south = outline.minOf { it.latitude }
            val north = outline.maxOf { it.latitude }
            // 150 m / 111 320 m ≈ 0.00135° of latitude.
            val latPad = AREA_MARGIN_METERS / METERS_PER_DEGREE
            // A degree of longitude shrinks with cos(latitude). At 50° the pad is ≈ 0.00135 /
            // 0.643 ≈ 0.0021°.
            val lonPad = latPad / cos(Math.toRadians((south + north) / 2))
            // Arguments run west, south, east, north.
            return GeoBox(outline.minOf { it.longitude } - lonPad, south - latPad, outline.maxOf { it.longitude } + lonPad, north + latPad)
        }
    }
}
