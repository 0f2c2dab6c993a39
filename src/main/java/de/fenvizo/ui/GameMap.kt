package de.fenvizo.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.fenvizo.R
import de.fenvizo.game.GameUiState
import de.fenvizo.shared.ZoneHazard
import de.fenvizo.ui.theme.Design
import de.fenvizo.ui.theme.GameColors
import kotlin.math.cos
import kotlin.math.max

/** Metres per degree of latitude. */
private const val METERS_PER_DEGREE = 111_320.0

/** The look of a zone hazard: its name, its warning, the zone edge colour and a swatch. */
fun hazardLook(hazard: ZoneHazard): HazardLook {
    val (name, warning, edge) = when (hazard) {
        ZoneHazard.FIRE -> Triple(R.string.hazard_fire, R.string.hazard_warn_fire, Color(0xFFFF6A2B))
        ZoneHazard.RADIATION -> Triple(R.string.hazard_radiation, R.string.hazard_warn_radiation, Color(0xFFB6F23A))
        ZoneHazard.COLD -> Triple(R.string.hazard_cold, R.string.hazard_warn_cold, Color(0xFF7FD6FF))
        ZoneHazard.POISON -> Triple(R.string.hazard_poison, R.string.hazard_warn_poison, Color(0xFFB46BFF))
        ZoneHazard.STORM, ZoneHazard.RANDOM -> Triple(R.string.hazard_storm, R.string.hazard_warn_storm, Color(0xFF8E9BFF))
    }
    return HazardLook(name, warning, edge, Brush.linearGradient(listOf(edge, edge.copy(alpha = 0.3f))))
}

/**
 * The live map, drawn flat: the field outline, the zone, control points, pings and the players
 * as dots. A tap pings the spot ([onPing] with latitude, longitude), a long press clears it.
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
    val dots = game.positions.filter { it.gunId != game.gunId }.map { p ->
        val team = game.players.firstOrNull { it.gunId == p.gunId }?.team
        Dot(p.position.latitude, p.position.longitude, game.nameOf(p.gunId), team?.let(::teamColor) ?: Design.current.textSoft, false,
            game.flags.firstOrNull { it.carrier == p.gunId }?.let { teamColor(it.team) })
    } + listOfNotNull(me?.let { Dot(it.latitude, it.longitude, "", Design.current.accent, true, game.myFlag?.let { f -> teamColor(f.team) }) })
    // Everything that should be in view: the field, the zone's edge, the points and the dots.
    val field = game.profile?.field.orEmpty()
    val spots = field.map { it.latitude to it.longitude } + dots.map { it.latitude to it.longitude } +
        game.points.mapNotNull { p -> p.latitude?.let { lat -> p.longitude?.let { lat to it } } } +
        listOfNotNull(zone?.let { it.latitude + it.radiusMeters / METERS_PER_DEGREE to it.longitude },
            zone?.let { it.latitude - it.radiusMeters / METERS_PER_DEGREE to it.longitude })
    val d = Design.current
    if (spots.isEmpty()) {
        Box(modifier.background(d.surfaceDeep), contentAlignment = Alignment.Center) {
            Body(stringResource(R.string.map_waiting), color = d.textMuted)
        }
        return
    }
    val ping by rememberUpdatedState(onPing)
    val clear by rememberUpdatedState(onClear)
    // An equirectangular view around the mean latitude; a single spot gets 50 m around it.
    val minLat = spots.minOf { it.first }; val maxLat = spots.maxOf { it.first }
    val minLon = spots.minOf { it.second }; val maxLon = spots.maxOf { it.second }
    val squeeze = cos(Math.toRadians((minLat + maxLat) / 2))
    val spanMeters = max(max(maxLat - minLat, (maxLon - minLon) * squeeze) * METERS_PER_DEGREE, 50.0) * 1.2
    val centerLat = (minLat + maxLat) / 2; val centerLon = (minLon + maxLon) / 2
    val pingColor = GameColors.warning
    Canvas(
        modifier
            .background(d.surfaceDeep)
            .pointerInput(spanMeters, centerLat, centerLon) {
                val scale = spanMeters / minOf(size.width, size.height)
                detectTapGestures(
                    onTap = { o ->
                        ping(
                            centerLat - (o.y - size.height / 2) * scale / METERS_PER_DEGREE,
                            centerLon + (o.x - size.width / 2) * scale / METERS_PER_DEGREE / squeeze,
                        )
                    },
                    onLongPress = { clear() },
                )
            },
    ) {
        val scale = spanMeters / size.minDimension
        fun at(lat: Double, lon: Double) = Offset(
            (size.width / 2 + (lon - centerLon) * squeeze * METERS_PER_DEGREE / scale).toFloat(),
            (size.height / 2 - (lat - centerLat) * METERS_PER_DEGREE / scale).toFloat(),
        )
        if (field.size >= 3) {
            val outline = Path().apply {
                field.forEachIndexed { i, p -> at(p.latitude, p.longitude).let { if (i == 0) moveTo(it.x, it.y) else lineTo(it.x, it.y) } }
                close()
            }
            drawPath(outline, d.line, style = Stroke(2.dp.toPx()))
        }
        if (zone != null) {
            val edge = hazardLook(game.zone?.hazard ?: ZoneHazard.STORM).edge
            drawCircle(edge, (zone.radiusMeters / scale).toFloat(), at(zone.latitude, zone.longitude), style = Stroke(3.dp.toPx()))
        }
        game.points.forEach { p ->
            val lat = p.latitude ?: return@forEach
            drawCircle(p.owner?.let(::teamColor) ?: d.textMuted, 7.dp.toPx(), at(lat, p.longitude ?: return@forEach))
        }
        game.pings.forEach { p -> drawCircle(pingColor, 12.dp.toPx(), at(p.latitude, p.longitude), style = Stroke(2.dp.toPx())) }
        dots.forEach { dot ->
            val c = at(dot.latitude, dot.longitude)
            dot.flag?.let { drawCircle(it, 10.dp.toPx(), c) }
            drawCircle(dot.color, (if (dot.me) 7 else 5).dp.toPx(), c)
            if (dot.me) drawCircle(Color.White, 7.dp.toPx(), c, style = Stroke(2.dp.toPx()))
        }
    }
}
