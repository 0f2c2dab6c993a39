package de.fenvizo.ui

import android.view.Gravity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.viewinterop.AndroidView
import de.fenvizo.game.GameUiState
import de.fenvizo.shared.GeoPoint
import de.fenvizo.shared.MapPoi
import de.fenvizo.ui.theme.Design
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory.circleColor
import org.maplibre.android.style.layers.PropertyFactory.circleRadius
import org.maplibre.android.style.layers.PropertyFactory.circleStrokeColor
import org.maplibre.android.style.layers.PropertyFactory.circleStrokeWidth
import org.maplibre.android.style.layers.PropertyFactory.fillColor
import org.maplibre.android.style.layers.PropertyFactory.fillOpacity
import org.maplibre.android.style.layers.PropertyFactory.lineColor
import org.maplibre.android.style.layers.PropertyFactory.lineDasharray
import org.maplibre.android.style.layers.PropertyFactory.lineWidth
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

/** Touch radius around a corner, in dp. */
const val TOUCH_DP = 28.0

/**
 * The map the field editor works on: a reference ring, the outline being edited, its corner
 * dots and the markers.
 *
 * The map works in screen pixels, the editor logic in coordinates, so the long-press callback
 * gets a function measuring the screen distance between two points in dp.
 */
@Composable
fun FieldEditMap(
    /** Source of the map style. */
    game: GameUiState,
    /** Points the camera fits on loading; with fewer than two, the last known position is used. */
    frame: List<GeoPoint>,
    /** Drawn as a dashed closed ring once it has three points. */
    reference: List<GeoPoint>,
    /** The field being edited: filled from three points, a line with two. */
    outline: List<GeoPoint>,
    /** Whether a dot is drawn on each outline corner. */
    showCorners: Boolean,
    /** Points of interest shown on the map. */
    markers: List<MapPoi>,
    onTap: (GeoPoint) -> Unit,
    onLongPress: (GeoPoint, (GeoPoint, GeoPoint) -> Double) -> Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val mapView = rememberMapView()
    val styleBuilder = rememberFieldEditStyle(game)
    val map = remember { mutableStateOf<MapLibreMap?>(null) }
    val style = remember { mutableStateOf<Style?>(null) }
    // The listeners are added only once, so they read these holders to reach the lambdas from the
    // latest composition.
    val currentTap = rememberUpdatedState(onTap)
    val currentLongPress = rememberUpdatedState(onLongPress)
    val accent = Design.current.accent.toArgb()
    val muted = Design.current.textMuted.toArgb()
    val density = LocalDensity.current.density

    // Gestures and clicks are wired once, to the currently valid lambdas.
    LaunchedEffect(mapView) {
        mapView.getMapAsync { m ->
            m.fixNorth()
            m.addOnMapClickListener { point ->
                currentTap.value(GeoPoint(point.latitude, point.longitude))
                // Returning true marks the click as handled.
                true
            }
            m.addOnMapLongClickListener { point ->
                // Screen distance between two points, in dp.
                currentLongPress.value(GeoPoint(point.latitude, point.longitude)) { a, b ->
                    val pa = m.projection.toScreenLocation(LatLng(a.latitude, a.longitude))
                    val pb = m.projection.toScreenLocation(LatLng(b.latitude, b.longitude))
                    // The projection gives pixels, and dividing by density turns them into dp, the
                    // unit of TOUCH_DP. For example, 56 px at density 2 is 28 dp.
                    Math.hypot((pa.x - pb.x).toDouble(), (pa.y - pb.y).toDouble()) / density
                }
            }
            // Set only after the settings and listeners are in place. This starts the style
            // effect.
            map.value = m
        }
    }

    // Loads the style with its layers, then moves the camera.
    LaunchedEffect(map.value, styleBuilder) {
        val m = map.value ?: return@LaunchedEffect
        val builder = styleBuilder ?: return@LaunchedEffect
        // Cleared first so the effects below hold no style while the new one loads. They are keyed
        // on the style, so they run again and refill all sources once the callback sets the new
        // one.
        style.value = null
        // The callback runs only once the style has loaded, but the camera move below runs right
        // away without waiting for it.
        m.setStyle(builder) { s ->
            s.addSource(GeoJsonSource(REFERENCE_ID))
            // Layer order sets drawing order: the reference ring lies lowest, then the outline
            // fill and line, then the corner dots, with the markers on top.
            s.addLayer(
                LineLayer(REFERENCE_LINE_ID, REFERENCE_ID).withProperties(
                    lineColor(muted),
                    lineWidth(2f),
                    lineDasharray(arrayOf(2f, 2f)),
                )
            )
            s.addSource(GeoJsonSource(OUTLINE_ID))
            s.addLayer(
                FillLayer(OUTLINE_FILL_ID, OUTLINE_ID).withProperties(
                    fillColor(accent),
                    fillOpacity(0.12f),
                )
            )
            s.addLayer(
                LineLayer(OUTLINE_LINE_ID, OUTLINE_ID).withProperties(
                    lineColor(accent),
                    lineWidth(3f),
                )
            )
            s.addSource(GeoJsonSource(CORNERS_ID))
            s.addLayer(
                CircleLayer(CORNER_DOTS_ID, CORNERS_ID).withProperties(
                    circleColor(accent),
                    circleRadius(7f),
                    circleStrokeColor("#FFFFFF"),
                    circleStrokeWidth(2f),
                )
            )
            addPoiLayer(s, density, accent)
            style.value = s
        }
        // Fit the frame, or fall back to the last known position.
        if (frame.size > 1) {
            val bounds = LatLngBounds.Builder()
            frame.forEach { bounds.include(LatLng(it.latitude, it.longitude)) }
            m.moveCamera(
                CameraUpdateFactory.newLatLngBounds(bounds.build(), (FRAME_PADDING_DP * density).toInt())
            )
        } else {
            lastKnownPosition(context)?.let {
                m.moveCamera(CameraUpdateFactory.newLatLngZoom(it, ZOOM))
            }
        }
    }

    val s = style.value
    LaunchedEffect(s, reference) {
        // A reference with fewer than three points gives an empty collection, which clears any
        // ring drawn before.
        s?.geoJson(REFERENCE_ID)?.setGeoJson(FeatureCollection.fromFeatures(listOfNotNull(ring(reference))))
    }
    LaunchedEffect(s, outline) {
        val points = outline.map { Point.fromLngLat(it.longitude, it.latitude) }
        val figure = when {
            // A polygon ring must be closed, so the first point is added again at the end. Three
            // corners give four positions.
            points.size >= 3 -> Feature.fromGeometry(Polygon.fromLngLats(listOf(points + points.first())))
            points.size == 2 -> Feature.fromGeometry(LineString.fromLngLats(points))
            else -> null
        }
        s?.geoJson(OUTLINE_ID)?.setGeoJson(FeatureCollection.fromFeatures(listOfNotNull(figure)))
    }
    LaunchedEffect(s, outline, showCorners) {
        val dots = if (showCorners) {
            outline.map { Feature.fromGeometry(Point.fromLngLat(it.longitude, it.latitude)) }
        } else {
            // An empty list removes the dots when corners are hidden.
            emptyList()
        }
        s?.geoJson(CORNERS_ID)?.setGeoJson(FeatureCollection.fromFeatures(dots))
    }
    // Does nothing until a style has loaded. When the style changes, the markers are set again.
    LaunchedEffect(s, markers) { s?.showPois(markers) }

    AndroidView(factory = { mapView }, modifier = modifier)
}

/** Closed line through the corners, or null with fewer than three. */
internal fun ring(corners: List<GeoPoint>): Feature? {
    if (corners.size < 3) return null
    val points = corners.map { Point.fromLngLat(it.longitude, it.latitude) }
    // The ring is closed the same way: four corners give a line of five points ending where it
    // started.
    return Feature.fromGeometry(LineString.fromLngLats(points + points[0]))
}

private const val REFERENCE_ID = "edit-reference"
private const val REFERENCE_LINE_ID = "edit-reference-line"
private const val OUTLINE_ID = "edit-outline"
private const val OUTLINE_FILL_ID = "edit-outline-fill"
private const val OUTLINE_LINE_ID = "edit-outline-line"
private const val CORNERS_ID = "edit-corners"
private const val CORNER_DOTS_ID = "edit-corner-dots"

private const val ZOOM = 17.0
private const val FRAME_PADDING_DP = 36

/** No rotation, no tilt; the logo and attribution at the top, where no controls lie. */
internal fun MapLibreMap.fixNorth() {
    uiSettings.isRotateGesturesEnabled = false
    uiSettings.isTiltGesturesEnabled = false
    uiSettings.logoGravity = Gravity.TOP or Gravity.START
    uiSettings.attributionGravity = Gravity.TOP or Gravity.END
}
