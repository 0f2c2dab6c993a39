package de.fenvizo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import de.fenvizo.R
import de.fenvizo.game.GameUiState
import de.fenvizo.shared.Circle
import de.fenvizo.shared.MapInfo
import de.fenvizo.shared.ZoneHazard
import de.fenvizo.shared.visiblePois
import de.fenvizo.ui.theme.Design
import de.fenvizo.ui.theme.GameColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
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
import org.maplibre.android.style.layers.PropertyFactory.lineOpacity
import org.maplibre.android.style.layers.PropertyFactory.lineWidth
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.MultiLineString
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

/** Metres per degree of latitude. */
private const val METERS_PER_DEGREE = 111_320.0

/** The look of a zone hazard: its name, its warning, the zone edge colour and a swatch. */
fun hazardLook(hazard: ZoneHazard): HazardLook {
    // RANDOM has no look of its own and is drawn as STORM.
    val (name, warning, edge) = when (hazard) {
        ZoneHazard.FIRE -> Triple(R.string.hazard_fire, R.string.hazard_warn_fire, Color(0xFFFF6A2B))
        ZoneHazard.RADIATION -> Triple(R.string.hazard_radiation, R.string.hazard_warn_radiation, Color(0xFFB6F23A))
        ZoneHazard.COLD -> Triple(R.string.hazard_cold, R.string.hazard_warn_cold, Color(0xFF7FD6FF))
        ZoneHazard.POISON -> Triple(R.string.hazard_poison, R.string.hazard_warn_poison, Color(0xFFB46BFF))
        ZoneHazard.STORM, ZoneHazard.RANDOM -> Triple(R.string.hazard_storm, R.string.hazard_warn_storm, Color(0xFF8E9BFF))
    }
    // The swatch fades from the edge colour to 30% of its alpha.
    return HazardLook(name, warning, edge, Brush.linearGradient(listOf(edge, edge.copy(alpha = 0.3f))))
}

/**
 * The live map on the game's style (the host's offline map, else the online or a blank style): the
 * field outline, the zone with its hazard, control points, flags, POIs, pings and the players as
 * dots. A tap pings the spot ([onPing] with latitude, longitude), a long press clears it.
 */
@Composable
fun GameMap(
    game: GameUiState,
    modifier: Modifier = Modifier,
    onPing: (Double, Double) -> Unit,
    onClear: () -> Unit,
) {
    val now = rememberServerNow(game.serverOffsetMillis)
    val zone = game.zone?.at(now)
    val me = game.myPosition
    // The own gun is left out here and added below from myPosition, drawn larger and outlined.
    val dots = game.positions.filter { it.gunId != game.gunId }.map { p ->
        val team = game.players.firstOrNull { it.gunId == p.gunId }?.team
        Dot(p.position.latitude, p.position.longitude, game.nameOf(p.gunId), team?.let(::teamColor) ?: Design.current.textSoft, false,
            game.flags.firstOrNull { it.carrier == p.gunId }?.let { teamColor(it.team) })
    } + listOfNotNull(me?.let { Dot(it.latitude, it.longitude, "", Design.current.accent, true, game.myFlag?.let { f -> teamColor(f.team) }) })
    // Everything that should be in view: the field, the zone's edge, the points and the dots.
    val field = game.profile?.field.orEmpty()
    // The zone adds its north and south extremes: the radius in degrees of latitude above and
    // below its centre.
    val spots = field.map { it.latitude to it.longitude } + dots.map { it.latitude to it.longitude } +
        game.points.mapNotNull { p -> p.latitude?.let { lat -> p.longitude?.let { lat to it } } } +
        listOfNotNull(zone?.let { it.latitude + it.radiusMeters / METERS_PER_DEGREE to it.longitude },
            zone?.let { it.latitude - it.radiusMeters / METERS_PER_DEGREE to it.longitude })
    val d = Design.current
    // With nothing to place yet, no map view is created and the waiting text shows instead.
    if (spots.isEmpty()) {
        Box(modifier.background(d.surfaceDeep), contentAlignment = Alignment.Center) {
            Body(stringResource(R.string.map_waiting), color = d.textMuted)
        }
        return
    }
    // The listeners are registered once, so they read these states to call the latest callbacks.
    val ping by rememberUpdatedState(onPing)
    val clear by rememberUpdatedState(onClear)
    val mapView = rememberMapView()
    val styleBuilder = rememberFieldEditStyle(game)
    val map = remember { mutableStateOf<MapLibreMap?>(null) }
    val style = remember { mutableStateOf<Style?>(null) }
    val density = LocalDensity.current.density
    val pingColor = GameColors.warning
    // Keyed on the view, so the listeners are added only once per map view.
    LaunchedEffect(mapView) {
        mapView.getMapAsync { m ->
            m.fixNorth()
            m.addOnMapClickListener { ping(it.latitude, it.longitude); true }
            m.addOnMapLongClickListener { clear(); true }
            map.value = m
        }
    }
    // Loads the game's style with the layers, lowest first: the hazard outside the zone, its
    // stripes and the zone's edge, the field, the POIs, then points, pings, flags and players.
    LaunchedEffect(map.value, styleBuilder) {
        val m = map.value ?: return@LaunchedEffect
        val builder = styleBuilder ?: return@LaunchedEffect
        // Cleared first so the data effects below, keyed on the style, stop writing to the old
        // style. They run again once the new one has loaded.
        style.value = null
        // Layers added later draw above earlier ones, so this order is the stacking order.
        m.setStyle(builder) { s ->
            s.addSource(GeoJsonSource(ZONE_ID))
            s.addLayer(FillLayer(ZONE_FILL_ID, ZONE_ID))
            s.addSource(GeoJsonSource(STRIPES_ID))
            s.addLayer(LineLayer(STRIPES_LINE_ID, STRIPES_ID))
            s.addSource(GeoJsonSource(EDGE_ID))
            s.addLayer(LineLayer(EDGE_LINE_ID, EDGE_ID).withProperties(lineWidth(3f)))
            s.addSource(GeoJsonSource(FIELD_ID))
            s.addLayer(LineLayer(FIELD_LINE_ID, FIELD_ID).withProperties(lineColor(d.line.toArgb()), lineWidth(2f)))
            addPoiLayer(s, density, d.accent.toArgb())
            s.addSource(GeoJsonSource(POINTS_ID))
            s.addLayer(CircleLayer(POINT_DOTS_ID, POINTS_ID).withProperties(circleColor(Expression.get(COLOR)), circleRadius(7f)))
            s.addSource(GeoJsonSource(PINGS_ID))
            s.addLayer(
                CircleLayer(PING_RINGS_ID, PINGS_ID).withProperties(
                    circleColor(Color.Transparent.toArgb()), circleRadius(12f), circleStrokeColor(pingColor.hex()), circleStrokeWidth(2f),
                )
            )
            s.addSource(GeoJsonSource(FLAGS_ID))
            s.addLayer(CircleLayer(FLAG_DOTS_ID, FLAGS_ID).withProperties(circleColor(Expression.get(COLOR)), circleRadius(10f)))
            s.addSource(GeoJsonSource(PLAYERS_ID))
            s.addLayer(
                CircleLayer(PLAYER_DOTS_ID, PLAYERS_ID).withProperties(
                    circleColor(Expression.get(COLOR)), circleRadius(Expression.get(RADIUS)), circleStrokeColor("#FFFFFF"), circleStrokeWidth(Expression.get(STROKE)),
                )
            )
            style.value = s
        }
        // Everything known when the style loads is in view; a single spot at street level.
        if (spots.size > 1) {
            val bounds = LatLngBounds.Builder()
            spots.forEach { bounds.include(LatLng(it.first, it.second)) }
            // Padding in pixels, for example 24 dp at density 3 gives 72 px.
            m.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), (FRAME_PADDING_DP * density).toInt()))
        } else {
            // One spot has no extent to fit, so a fixed zoom of 17 is used.
            m.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(spots[0].first, spots[0].second), ZOOM))
        }
    }
    val s = style.value
    LaunchedEffect(s, field) { s?.geoJson(FIELD_ID)?.setGeoJson(FeatureCollection.fromFeatures(listOfNotNull(ring(field)))) }
    // Without a hazard the zone is shown as STORM. The game's offline map area widens the hazard
    // fill.
    LaunchedEffect(s, zone, game.zone?.hazard) { s?.showZone(zone?.let(::safe), game.zone?.hazard ?: ZoneHazard.STORM, game.map) }
    LaunchedEffect(s, game.profile) { s?.showPois(game.profile?.visiblePois().orEmpty()) }
    LaunchedEffect(s, game.points) {
        s?.geoJson(POINTS_ID)?.setGeoJson(FeatureCollection.fromFeatures(game.points.mapNotNull { p ->
            val lat = p.latitude ?: return@mapNotNull null
            spot(lat, p.longitude ?: return@mapNotNull null).apply { addStringProperty(COLOR, (p.owner?.let(::teamColor) ?: d.textMuted).hex()) }
        }))
    }
    LaunchedEffect(s, game.pings) { s?.geoJson(PINGS_ID)?.setGeoJson(FeatureCollection.fromFeatures(game.pings.map { spot(it.latitude, it.longitude) })) }
    LaunchedEffect(s, game.flags, dots) {
        // Flags lying somewhere, and the carried ones with their carriers.
        val lying = game.flags.mapNotNull { f -> f.latitude?.takeIf { f.carrier == null }?.let { lat -> f.longitude?.let { Triple(lat, it, teamColor(f.team)) } } }
        val flags = lying + dots.mapNotNull { dot -> dot.flag?.let { Triple(dot.latitude, dot.longitude, it) } }
        s?.geoJson(FLAGS_ID)?.setGeoJson(FeatureCollection.fromFeatures(flags.map { (lat, lon, color) ->
            spot(lat, lon).apply { addStringProperty(COLOR, color.hex()) }
        }))
    }
    LaunchedEffect(s, dots) {
        s?.geoJson(PLAYERS_ID)?.setGeoJson(FeatureCollection.fromFeatures(dots.map { dot ->
            spot(dot.latitude, dot.longitude).apply {
                addStringProperty(COLOR, dot.color.hex())
                // The own dot is larger and gets the white stroke; other players have none.
                addNumberProperty(RADIUS, if (dot.me) 7 else 5)
                addNumberProperty(STROKE, if (dot.me) 2 else 0)
            }
        }))
    }
    AndroidView(factory = { mapView }, modifier = modifier.background(d.surfaceDeep))
}

/** A point feature at [latitude], [longitude]. */
private fun spot(latitude: Double, longitude: Double) = Feature.fromGeometry(Point.fromLngLat(longitude, latitude))

/** The colour as MapLibre reads it from a feature, `#RRGGBB`. */
private fun Color.hex() = "#%06X".format(toArgb() and 0xFFFFFF)

/** How the hazard outside the zone is filled: a tint of its edge colour, striped or crosshatched for some. */
private fun tint(hazard: ZoneHazard): Tint {
    val color = hazardLook(hazard).edge.hex()
    return when (hazard) {
        ZoneHazard.FIRE -> Tint(color, 0.3f)
        ZoneHazard.RADIATION -> Tint(color, 0.15f, Stripes(color, 4f, 0.5f, 16, crossed = false))
        ZoneHazard.COLD -> Tint(color, 0.2f, Stripes(color, 1.5f, 0.6f, 24, crossed = true))
        ZoneHazard.POISON -> Tint(color, 0.2f, Stripes(color, 2f, 0.5f, 20, crossed = false))
        ZoneHazard.STORM, ZoneHazard.RANDOM -> Tint(color, 0.25f)
    }
}

/**
 * The zone as the safe circle: its ring, to cut out of the hazard, whether a point lies within a
 * margin in metres of it, and the pieces of a line outside it.
 */
private fun safe(zone: Circle): Safe {
    // Degrees of longitude shrink by cos(latitude); at 60° one is half a degree of latitude.
    val squeeze = cos(Math.toRadians(zone.latitude))
    val radius = zone.radiusMeters / METERS_PER_DEGREE
    // A flat approximation around the centre: latitude and scaled longitude differences in metres,
    // compared with radius plus margin.
    val near = { lat: Double, lon: Double, margin: Double ->
        hypot(lat - zone.latitude, (lon - zone.longitude) * squeeze) * METERS_PER_DEGREE <= zone.radiusMeters + margin
    }
    // Clockwise from north, as a hole in a polygon runs; the last point closes the ring.
    val ring = (0..RING_STEPS).map { i ->
        val a = 2 * PI * i / RING_STEPS
        // sin gives the east offset and cos the north offset. 72 steps are 5° each, giving 73
        // points with the last equal to the first.
        Point.fromLngLat(zone.longitude + radius * sin(a) / squeeze, zone.latitude + radius * cos(a))
    }
    return Safe(zone.latitude, zone.longitude, zone.radiusMeters, ring, near) { lat1, lon1, lat2, lon2 ->
        // The line in steps; each run of steps outside the circle is one piece.
        val pieces = mutableListOf<Pair<Pair<Double, Double>, Pair<Double, Double>>>()
        var piece: Pair<Pair<Double, Double>, Pair<Double, Double>>? = null
        // Samples both ends and 199 points between. A piece's ends are samples, so it can stop up
        // to 1/200 of the line short of the circle.
        for (i in 0..CLIP_STEPS) {
            val at = lat1 + (lat2 - lat1) * i / CLIP_STEPS to lon1 + (lon2 - lon1) * i / CLIP_STEPS
            if (near(at.first, at.second, 0.0)) {
                // Entering the circle closes the current piece; the piece keeps its first and
                // latest outside sample.
                piece?.let(pieces::add)
                piece = null
            } else {
                piece = (piece?.first ?: at) to at
            }
        }
        // A piece still open at the line's end is kept.
        pieces + listOfNotNull(piece)
    }
}

/**
 * Shows the hazard outside [safe] for [hazard]: the area around the zone (and the game's offline
 * map) with the zone as its hole, filled per [tint], with its stripes and the zone's edge.
 */
private fun Style.showZone(safe: Safe?, hazard: ZoneHazard, area: MapInfo?) {
    val tint = tint(hazard)
    val stripes = tint.stripes
    getLayer(ZONE_FILL_ID)?.setProperties(fillColor(tint.color), fillOpacity(tint.opacity))
    // Without stripes, width and opacity 0 hide the stripe layer.
    getLayer(STRIPES_LINE_ID)?.setProperties(lineColor(stripes?.color ?: tint.color), lineWidth(stripes?.width ?: 0f), lineOpacity(stripes?.opacity ?: 0f))
    getLayer(EDGE_LINE_ID)?.setProperties(lineColor(hazardLook(hazard).edge.hex()))
    if (safe == null) {
        // No zone: all three sources are emptied, while the layer colours above are still updated.
        listOf(ZONE_ID, STRIPES_ID, EDGE_ID).forEach { geoJson(it)?.setGeoJson(FeatureCollection.fromFeatures(emptyList())) }
        return
    }
    // Twice the zone's radius around its centre, widened to the offline map.
    val squeeze = cos(Math.toRadians(safe.latitude))
    // Twice the radius in degrees, for example 100 m gives ≈ 0.0018°.
    val reach = 2 * safe.radiusMeters / METERS_PER_DEGREE
    // Without an offline map these defaults lose every min and max, leaving the zone's own reach.
    val south = min(safe.latitude - reach, area?.south ?: 90.0)
    val north = max(safe.latitude + reach, area?.north ?: -90.0)
    val west = min(safe.longitude - reach / squeeze, area?.west ?: 180.0)
    val east = max(safe.longitude + reach / squeeze, area?.east ?: -180.0)
    val outer = listOf(Point.fromLngLat(west, south), Point.fromLngLat(east, south), Point.fromLngLat(east, north), Point.fromLngLat(west, north))
    // The outer ring runs counter-clockwise and is closed by repeating its first point. The zone
    // ring is the polygon's hole, so the fill covers only what lies outside.
    geoJson(ZONE_ID)?.setGeoJson(FeatureCollection.fromFeatures(listOf(
        Feature.fromGeometry(Polygon.fromLngLats(listOf(outer + outer.first(), safe.hole))).apply { addStringProperty(HAZARD, hazard.name) }
    )))
    geoJson(EDGE_ID)?.setGeoJson(FeatureCollection.fromFeatures(listOf(Feature.fromGeometry(LineString.fromLngLats(safe.hole)))))
    // Diagonals across the area, in metres from its south-west corner w wide and h high: rising
    // (y = x - c + h) and, crossed, falling (y = c - x), for c evenly across 0..w + h.
    val w = (east - west) * squeeze * METERS_PER_DEGREE
    val h = (north - south) * METERS_PER_DEGREE
    fun lat(y: Double) = south + y / METERS_PER_DEGREE
    fun lon(x: Double) = west + x / METERS_PER_DEGREE / squeeze
    val lines = stripes?.let { st ->
        (0 until st.across).flatMap { i ->
            val c = (w + h) * (i + 0.5) / st.across
            // Clipping x to from..to keeps both diagonals inside the box. The rising one goes from
            // y = 0 at x = c − h to y = h at x = c.
            val from = max(0.0, c - h)
            val to = min(w, c)
            // Only the parts outside the zone are kept, so stripes never cross the safe circle.
            safe.outside(lat(from - c + h), lon(from), lat(to - c + h), lon(to)) +
                if (st.crossed) safe.outside(lat(c - from), lon(from), lat(c - to), lon(to)) else emptyList()
        }
    }.orEmpty()
    // All stripes go into one MultiLineString feature.
    geoJson(STRIPES_ID)?.setGeoJson(FeatureCollection.fromFeatures(listOf(Feature.fromGeometry(MultiLineString.fromLngLats(
        lines.map { (a, b) -> listOf(Point.fromLngLat(a.second, a.first), Point.fromLngLat(b.second, b.first)) }
    )))))
}

private const val ZONE_ID = "game-zone"
private const val ZONE_FILL_ID = "game-zone-fill"
private const val STRIPES_ID = "game-zone-stripes"
private const val STRIPES_LINE_ID = "game-zone-stripe-lines"
private const val EDGE_ID = "game-zone-edge"
private const val EDGE_LINE_ID = "game-zone-edge-line"
private const val FIELD_ID = "game-field"
private const val FIELD_LINE_ID = "game-field-line"
private const val POINTS_ID = "game-points"
private const val POINT_DOTS_ID = "game-point-dots"
private const val PINGS_ID = "game-pings"
private const val PING_RINGS_ID = "game-ping-rings"
private const val FLAGS_ID = "game-flags"
private const val FLAG_DOTS_ID = "game-flag-dots"
private const val PLAYERS_ID = "game-players"
private const val PLAYER_DOTS_ID = "game-player-dots"

/** Feature properties: colour, circle radius and stroke width. */
private const val COLOR = "color"
private const val RADIUS = "radius"
private const val STROKE = "stroke"
private const val HAZARD = "hazard"

/** Points on the zone's ring, and steps along a stripe to find where it meets the zone. */
private const val RING_STEPS = 72
private const val CLIP_STEPS = 200

/**
 * Zoom used when only one spot is known.
 */
private const val ZOOM = 17.0
/**
 * Room kept around the framed spots, in dp.
 */
private const val FRAME_PADDING_DP = 24
