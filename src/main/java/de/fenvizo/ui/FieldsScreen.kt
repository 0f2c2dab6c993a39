/*
 * Lets the player manage playing fields and their maps in three views: a list of fields, one field
 * with its maps, and a full-screen editor. The editor covers a field outline, a map outline or a
 * map's markers. The open field lives in saved UI state, while the running edit, the library,
 * offline status and game state come from the view model's flows. Whenever an edit is running the
 * editor wins over the other views. Back first cancels the edit, then closes the field, then
 * leaves the screen. Names save as they are typed, and deletions go through a confirmation dialog.
 */
package de.fenvizo.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.fenvizo.R
import de.fenvizo.game.GameUiState
import de.fenvizo.shared.FieldMap
import de.fenvizo.shared.GeoPoint
import de.fenvizo.shared.MapLibrary
import de.fenvizo.shared.PlayingField
import de.fenvizo.shared.PoiCode
import de.fenvizo.shared.PoiKind
import de.fenvizo.shared.PoiType
import de.fenvizo.ui.theme.Design
import de.fenvizo.ui.theme.GameColors

/**
 * Kept as top-level values, so the text field gets the same lambda on each recomposition.
 */
internal val nameTakenText: @Composable () -> Unit = { Text(stringResource(R.string.name_taken)) }
internal val fieldNameLabel: @Composable () -> Unit = { Text(stringResource(R.string.field_name), fontFamily = Design.current.bodyFont) }

/**
 * The fields and their maps: the list, one field with its maps, and the editor of an outline or of
 * a map's markers. Back leaves the editor first, then the field, then the screen.
 */
@Composable
fun FieldsScreen(
    onClose: () -> Unit,
    viewModel: FieldsViewModel = hiltViewModel(),
) {
    // The library holds fields and maps, offline maps each field id to its download state, edit is
    // non-null while an editor is open, and game feeds the editor's map.
    val library by viewModel.library.collectAsStateWithLifecycle()
    val offline by viewModel.offline.collectAsStateWithLifecycle()
    val edit by viewModel.edit.collectAsStateWithLifecycle()
    val game by viewModel.game.collectAsStateWithLifecycle()
    // Only the id is kept, and rememberSaveable holds it across configuration changes; the field
    // itself is looked up again on each composition.
    var openField by rememberSaveable { mutableStateOf<String?>(null) }
    // A field deleted elsewhere (a merged library) closes by itself.
    val field = library.field(openField)
    // The header icon and the system back both use this, so the two always step back in the same
    // order.
    val back: () -> Unit = {
        if (edit != null) {
            viewModel.cancelEdit()
        } else if (field != null) {
            openField = null
        } else {
            onClose()
        }
    }
    BackHandler(onBack = back)
    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = TouchTarget).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconAction(R.drawable.ic_back, R.string.back, back)
            // An open editor picks the title by its target; otherwise it depends on whether a
            // field is open.
            val title = when (edit?.target) {
                EditTarget.FIELD_OUTLINE -> R.string.edit_field_boundary
                EditTarget.MAP_OUTLINE -> R.string.edit_map_boundary
                EditTarget.MARKERS -> R.string.edit_map_markers
                null -> if (field != null) R.string.field_title else R.string.fields_title
            }
            Label(stringResource(title).uppercase(), Modifier.weight(1f), color = Design.current.accent)
        }
        // A local copy lets the when below smart-cast the delegated state to non-null.
        val current = edit
        when {
            current != null -> FieldEditor(current, library, game, viewModel)
            // offline has no entry for a field whose status is not known, and OfflineLine then
            // shows nothing.
            field != null -> FieldDetail(field, library.mapsOf(field.id), offline[field.id], viewModel, onDeleted = { openField = null })
            else -> FieldList(library, offline, onOpen = { openField = it }, onCreate = { openField = viewModel.createField() })
        }
    }
}

@Composable
private fun FieldList(
    library: MapLibrary,
    offline: Map<String, OfflineStatus>,
    onOpen: (String) -> Unit,
    onCreate: () -> Unit,
) {
    LazyColumn(
        contentPadding = PaddingValues(start = 22.dp, end = 22.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Body(stringResource(R.string.fields_hint)) }
        // With no live fields, a muted line takes the list's place above the create button.
        if (library.liveFields.isEmpty()) item { Body(stringResource(R.string.fields_none), color = Design.current.textMuted) }
        items(library.liveFields, key = { it.id }) { field ->
            val maps = library.mapsOf(field.id).size
            // Only READY counts as offline; every other state, including a missing entry, shows
            // the online text.
            val ready = offline[field.id]?.state == OfflineStatus.State.READY
            Tile(Modifier.fillMaxWidth().clickable { onOpen(field.id) }) {
                FieldPreview(field.boundary, Modifier.fillMaxWidth().height(120.dp))
                Big(field.name, 22.sp)
                Label(
                    pluralStringResource(R.plurals.field_maps_count, maps, maps) + " · " +
                        stringResource(if (ready) R.string.field_offline_short else R.string.field_online_short),
                    tracking = 1.sp,
                )
            }
        }
        item { AccentButton(stringResource(R.string.field_new), onCreate) }
    }
}

@Composable
private fun FieldDetail(
    field: PlayingField,
    maps: List<FieldMap>,
    offline: OfflineStatus?,
    viewModel: FieldsViewModel,
    onDeleted: () -> Unit,
) {
    var confirmDelete by remember { mutableStateOf(false) }
    LazyColumn(
        contentPadding = PaddingValues(start = 22.dp, end = 22.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Fixed keys keep each item's remembered state in place as maps are added or removed.
        item(key = "name") {
            // rename returns false when the name is taken, which NameField turns into an error.
            NameField(field.id, field.name, label = fieldNameLabel) { viewModel.rename(field, it) }
        }
        item(key = "preview") {
            FieldPreview(field.boundary, Modifier.fillMaxWidth().height(180.dp))
        }
        item(key = "outline") {
            GhostButton(stringResource(R.string.edit_field_boundary), { viewModel.editOutline(field) })
        }
        item(key = "offline") { OfflineLine(offline) }
        item(key = "maps") {
            Label(pluralStringResource(R.plurals.field_summary, maps.size, maps.size).uppercase())
        }
        items(maps, key = { it.id }) { map -> MapTile(map, field, viewModel) }
        item(key = "new") { AccentButton(stringResource(R.string.game_map_new), { viewModel.createMap(field.id) }) }
        item(key = "delete") {
            GhostButton(stringResource(R.string.field_delete), { confirmDelete = true }, color = GameColors.hit)
        }
    }
    if (confirmDelete) {
        // Confirming deletes the field and then clears the open id. The detail view then leaves
        // the composition along with the dialog, so confirmDelete needs no reset.
        ConfirmDialog(
            stringResource(R.string.field_delete_confirm),
            onConfirm = {
                viewModel.deleteField(field.id)
                onDeleted()
            },
            onDismiss = { confirmDelete = false },
        )
    }
}

/** A name that is stored as it is typed, as long as it is free. */
@Composable
private fun NameField(id: String, stored: String, label: (@Composable () -> Unit)? = null, save: (String) -> Boolean) {
    // Keyed by the item id, so another field or map starts from its stored name. The typed text
    // also survives configuration changes.
    var name by rememberSaveable(id) { mutableStateOf(stored) }
    // The taken flag is not saved, so after recreation the error shows again only on the next
    // keystroke.
    var taken by remember(id) { mutableStateOf(false) }
    OutlinedTextField(
        value = name,
        onValueChange = {
            name = it
            taken = it.isNotBlank() && !save(it)
        },
        modifier = Modifier.fillMaxWidth(),
        label = label,
        supportingText = if (taken) nameTakenText else null,
        isError = taken,
        singleLine = true,
    )
}

@Composable
private fun OfflineLine(status: OfflineStatus?) {
    // No status or no state draws nothing at all.
    val state = status?.state ?: return
    val text = when (state) {
        OfflineStatus.State.NO_AREA -> R.string.field_offline_after_boundary
        OfflineStatus.State.TOO_LARGE -> R.string.field_offline_too_large
        OfflineStatus.State.DOWNLOADING -> R.string.field_offline_downloading
        OfflineStatus.State.READY -> R.string.field_offline_ready
        OfflineStatus.State.WAITING -> R.string.field_offline_waiting
        OfflineStatus.State.FAILED -> R.string.field_offline_failed
    }
    val color = when (state) {
        // Too large and failed are shown in the hit colour; every other state is muted.
        OfflineStatus.State.TOO_LARGE, OfflineStatus.State.FAILED -> GameColors.hit
        else -> Design.current.textMuted
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Body(stringResource(text), color = color, size = 14.sp)
        // The progress bar appears only while downloading and takes status.fraction as its value.
        if (state == OfflineStatus.State.DOWNLOADING) Bar(status.fraction, Design.current.accent)
    }
}

@Composable
private fun MapTile(map: FieldMap, field: PlayingField, viewModel: FieldsViewModel) {
    // Each tile has its own dialog flag, so confirming on one map does not open the dialog on
    // another.
    var confirmDelete by remember { mutableStateOf(false) }
    Tile(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { NameField(map.id, map.name) { viewModel.rename(map, it) } }
            IconAction(R.drawable.ic_remove, R.string.remote_remove, { confirmDelete = true })
        }
        // An empty mode list is shown as "all modes" after the marker count; a non-empty one adds
        // nothing.
        val modes = if (map.modeIds.isEmpty()) " · " + stringResource(R.string.game_map_modes_all) else ""
        Label(pluralStringResource(R.plurals.poi_summary, map.markers.size, map.markers.size) + modes, tracking = 1.sp)
        // A map without an outline of its own is played on the field's.
        MapReadiness(map.copy(boundary = map.boundary.ifEmpty { field.boundary }))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GhostButton(stringResource(R.string.edit_map_boundary), { viewModel.editOutline(map) }, Modifier.weight(1f), compact = true)
            GhostButton(stringResource(R.string.edit_map_markers), { viewModel.editMarkers(map) }, Modifier.weight(1f), compact = true)
        }
    }
    if (confirmDelete) {
        // Once the map is deleted its tile leaves the list and the dialog goes with it.
        ConfirmDialog(
            stringResource(R.string.game_map_delete_named, map.name),
            onConfirm = { viewModel.deleteMap(map.id) },
            onDismiss = { confirmDelete = false },
        )
    }
}

@Composable
private fun FieldEditor(edit: FieldEdit, library: MapLibrary, game: GameUiState, viewModel: FieldsViewModel) {
    val context = LocalContext.current
    // Empty when the field is not found, so the editor still draws with no outline behind it.
    val fieldOutline = library.field(edit.fieldId)?.boundary.orEmpty()
    // Null when no map is being edited, as for a field outline.
    val map = library.map(edit.mapId)
    val markersEdit = edit.target == EditTarget.MARKERS
    Column(Modifier.fillMaxSize()) {
        FieldEditMap(
            game = game,
            frame = fieldOutline + edit.points + edit.markers.map { GeoPoint(it.latitude, it.longitude) },
            reference = when (edit.target) {
                EditTarget.FIELD_OUTLINE -> emptyList()
                EditTarget.MAP_OUTLINE -> fieldOutline
                EditTarget.MARKERS -> map?.boundary.orEmpty().ifEmpty { fieldOutline }
            },
            outline = if (markersEdit) emptyList() else edit.points,
            showCorners = !markersEdit,
            markers = if (markersEdit) edit.markers else map?.markers.orEmpty(),
            onTap = viewModel::tap,
            onLongPress = viewModel::longPress,
            modifier = Modifier.fillMaxWidth().weight(1f),
        )
        Column(
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (markersEdit) {
                MarkerPalette(edit, viewModel)
                Body(stringResource(R.string.poi_hint_here), color = Design.current.textMuted, size = 14.sp)
                // Adds a marker at the last known device position, as if that point had been
                // tapped; without a known position nothing happens.
                GhostButton(stringResource(R.string.poi_here), {
                    lastKnownPosition(context)?.let { viewModel.tap(GeoPoint(it.latitude, it.longitude)) }
                })
            } else {
                Body(stringResource(R.string.field_hint), color = Design.current.textMuted, size = 14.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Undo and clear are disabled until at least one point is set.
                    GhostButton(stringResource(R.string.field_undo), viewModel::undo, Modifier.weight(1f), enabled = edit.points.isNotEmpty(), compact = true)
                    GhostButton(stringResource(R.string.field_clear), viewModel::clear, Modifier.weight(1f), enabled = edit.points.isNotEmpty(), compact = true)
                }
                if (edit.target == EditTarget.MAP_OUTLINE) {
                    GhostButton(stringResource(R.string.edit_map_boundary_field), {
                        // Clearing before saving stores an empty map outline, which makes the map
                        // use the field's outline as MapTile shows. The order matters, because
                        // saving first would store the drawn points.
                        viewModel.clear()
                        viewModel.save()
                    })
                }
            }
            // The same save action serves both modes; only the label differs between markers and
            // outlines.
            AccentButton(stringResource(if (markersEdit) R.string.field_save else R.string.field_set), viewModel::save)
        }
    }
}

/** The marker tiles to place and how the chosen one is anchored. */
@Composable
private fun MarkerPalette(edit: FieldEdit, viewModel: FieldsViewModel) {
    val d = Design.current
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The chosen tile gets the accent border and the others the line colour; each icon is
        // drawn with the currently chosen kind.
        items(PLACEABLE_CARDS) { code ->
            val chosen = code == edit.card
            Box(
                Modifier
                    .border(2.dp, if (chosen) d.accent else d.line, d.smallShape)
                    .clickable { viewModel.choose(code) }
                    .padding(4.dp),
            ) { PoiIcon(code, 40.dp, edit.kind) }
        }
    }
    Body(poiName(edit.card), color = d.text)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One button per kind, in this order; the chosen kind is shown in the accent colour.
        for ((kind, name) in listOf(PoiKind.QR to R.string.poi_kind_qr, PoiKind.PHYSICAL to R.string.poi_kind_physical, PoiKind.VIRTUAL to R.string.poi_virtual)) {
            GhostButton(
                stringResource(name),
                { viewModel.choose(kind) },
                Modifier.weight(1f),
                color = if (kind == edit.kind) d.accent else d.textSoft,
                compact = true,
            )
        }
    }
    // The hint below tells how a marker of the chosen kind is anchored.
    val hint = when (edit.kind) {
        PoiKind.QR -> R.string.poi_hint_qr
        PoiKind.PHYSICAL -> R.string.poi_hint_physical
        PoiKind.VIRTUAL -> R.string.poi_hint_virtual
    }
    Body(stringResource(hint), color = d.textMuted, size = 14.sp)
}

/** "Base 1", "Control point ALPHA", "Ammo". */
@Composable
private fun poiName(code: PoiCode): String {
    val name = when (code.type) {
        PoiType.RESPAWN -> R.string.poi_respawn
        PoiType.LOOT_BOX -> R.string.poi_loot_box
        PoiType.WEAPON -> R.string.poi_weapon
        PoiType.AMMO -> R.string.poi_ammo
        PoiType.SHIELD -> R.string.poi_shield
        PoiType.HEALING -> R.string.poi_healing
        PoiType.CONTROL_POINT -> R.string.poi_control_point
        PoiType.FLAG -> R.string.poi_flag
        PoiType.BASE -> R.string.poi_base
    }
    // A null id is dropped, so a type with no id gives just its name, e.g. "Ammo", and one with id
    // 1 gives "Base 1".
    return listOfNotNull(stringResource(name), code.id).joinToString(" ")
}
