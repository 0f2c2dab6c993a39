package de.fenvizo.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.core.content.ContextCompat
import de.fenvizo.game.GameUiState
import de.fenvizo.game.OfflineMap
import de.fenvizo.shared.DEFAULT_GAME_PORT
import de.fenvizo.shared.MapPoi
import de.fenvizo.shared.PoiCode
import de.fenvizo.shared.PoiKind
import de.fenvizo.shared.PoiType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.PropertyFactory.circleColor
import org.maplibre.android.style.layers.PropertyFactory.circleRadius
import org.maplibre.android.style.layers.PropertyFactory.iconAllowOverlap
import org.maplibre.android.style.layers.PropertyFactory.iconImage
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

// The map style under the field editor and the marker layer drawn on it.

/**
 * Where the joined game serves its offline map: the host's `/map` folder of the game's field, or
 * null when the game has none.
 */
fun gameStyleBase(game: GameUiState): String? {
    // Both the game's field and the host are needed; without either the editor falls back to the
    // online or blank style.
    val fieldId = game.map?.fieldId ?: return null
    val host = game.serverHost ?: return null
    return "http://$host:$DEFAULT_GAME_PORT/map/$fieldId"
}

/**
 * The style for [FieldEditMap]: the offline map of the joined game, else the online style when it
 * answers, else a blank style. Null while this is being found out.
 */
@Composable
fun rememberFieldEditStyle(game: GameUiState): Style.Builder? {
    val base = gameStyleBase(game)
    // Keyed on the base URL, so joining another game or field starts the lookup again. The earlier
    // builder stays in place until the new one is set.
    val builder by produceState<Style.Builder?>(null, base) {
        // The read runs on the IO dispatcher. Any exception there counts as no offline map and
        // moves on to the online check.
        val offline = base?.let { runCatching { withContext(Dispatchers.IO) { readGameStyle(it) } }.getOrNull() }
        value = when {
            offline != null -> Style.Builder().fromJson(offline)
            onlineStyleReachable() -> Style.Builder().fromUri(OfflineMap.STYLE_URL)
            else -> Style.Builder().fromJson(BLANK_STYLE)
        }
    }
    return builder
}

/**
 * Adds the marker source and its layers on top: an accent halo under each marker and the marker
 * tile, whose images are added here for every code and kind the editor can place.
 */
fun addPoiLayer(style: Style, density: Float, accent: Int) {
    // The tile's pixel size, for example 28 dp at density 2.75 gives 77 px.
    val size = (POI_DP * density).toInt()
    // Every placeable code gets an image for every kind. Any icon id that poiImageId builds for a
    // marker then has an image in the style.
    for (code in PLACEABLE_CARDS + FLAG_CODES + PoiCode(PoiType.WEAPON)) {
        for (kind in PoiKind.entries) style.addImage(poiImageId(code, kind), poiBitmap(code, size, kind))
    }
    style.addSource(GeoJsonSource(POI_ID))
    // Added before the symbol layer so the halo draws beneath the tile. Its radius is 0.6 of the
    // tile size, a little more than half, so a rim shows around it.
    style.addLayer(CircleLayer(POI_HALO_ID, POI_ID).withProperties(circleColor(accent), circleRadius(POI_DP * 0.6f)))
    // "{icon}" takes each feature's own icon property. Overlap is allowed so markers close
    // together are all drawn.
    style.addLayer(SymbolLayer(POI_LAYER_ID, POI_ID).withProperties(iconImage("{$ICON}"), iconAllowOverlap(true)))
}

/** The GeoJSON source [id] of this style, if it has one. */
fun Style.geoJson(id: String): GeoJsonSource? = getSourceAs(id)

/** Shows [markers] on the layer added by [addPoiLayer]; codes that don't parse are left out. */
fun Style.showPois(markers: List<MapPoi>) {
    val features = markers.mapNotNull { poi ->
        val code = PoiCode.parse(poi.code) ?: return@mapNotNull null
        Feature.fromGeometry(Point.fromLngLat(poi.longitude, poi.latitude)).apply {
            addStringProperty(ICON, poiImageId(code, poi.kind))
        }
    }
    // Replaces every feature at once. Nothing happens if the style lacks the source, that is, if
    // addPoiLayer was not run on it.
    geoJson(POI_ID)?.setGeoJson(FeatureCollection.fromFeatures(features))
}

/** The newest position any location provider still holds; null without location permission. */
fun lastKnownPosition(context: Context): LatLng? {
    // Either fine or coarse permission is enough.
    val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    if (!granted) return null
    val manager = context.getSystemService(LocationManager::class.java) ?: return null
    return try {
        // Takes the most recent fix across the enabled providers, compared by fix time, not by
        // provider.
        manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }?.let { LatLng(it.latitude, it.longitude) }
    } catch (denied: SecurityException) {
        null
    }
}

private const val POI_ID = "edit-pois"
private const val POI_HALO_ID = "edit-poi-halo"
private const val POI_LAYER_ID = "edit-poi-tiles"
private const val ICON = "icon"
private const val POI_DP = 28f

/** No sources and no layers: the editor's own layers on an empty background. */
private const val BLANK_STYLE = """{"version":8,"sources":{},"layers":[]}"""
