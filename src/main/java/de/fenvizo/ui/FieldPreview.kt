package de.fenvizo.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import de.fenvizo.R
import de.fenvizo.game.OfflineMap
import de.fenvizo.shared.GeoPoint
import de.fenvizo.ui.theme.Design
import kotlin.coroutines.resume
import kotlin.math.cos
import kotlinx.coroutines.suspendCancellableCoroutine
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.Style
import org.maplibre.android.snapshotter.MapSnapshotter

// A static picture of a field drawn from its boundary: a map snapshot of the area when one can
// be rendered, a blank picture otherwise, with the outline drawn on top and the result cached.

// Margin around the outline, as a fraction of its extent.
private const val MARGIN = 0.12

// Drawn previews, keyed by boundary and pixel size.
internal val PREVIEWS = LruCache<String, Bitmap>(16)

@Composable
fun FieldPreview(boundary: List<GeoPoint>, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val accent = Design.current.accent.toArgb()
    val density = LocalDensity.current.density
    BoxWithConstraints(
        modifier = modifier.background(Design.current.background),
        contentAlignment = Alignment.Center,
    ) {
        // Fewer than three points cannot enclose an area, so a text message is shown in place of a
        // picture.
        if (boundary.size < 3) {
            Body(stringResource(R.string.field_preview_none), color = Design.current.textMuted, size = 13.sp)
            return@BoxWithConstraints
        }
        // Bitmap.createBitmap rejects a zero dimension, so each size is at least 1 px.
        val width = (maxWidth.value * density).toInt().coerceAtLeast(1)
        val height = (maxHeight.value * density).toInt().coerceAtLeast(1)
        // A new size gives a new key, so a resized box draws its own preview.
        val key = "${boundary.hashCode()}:${width}x${height}"
        // A cached preview is shown straight away; otherwise one is drawn for this key.
        val bitmap by produceState<Bitmap?>(PREVIEWS.get(key), key) {
            // A bitmap found in the cache is shown as it is, not drawn again. The state outlives a
            // key change, so a new size or boundary is looked up here rather than kept from before.
            PREVIEWS.get(key)?.let { value = it; return@produceState }
            val (base, at) = snapshot(context, boundary, width, height, density)
                ?: outline(boundary, width, height)
            draw(base, boundary, at, accent, density)
            PREVIEWS.put(key, base)
            value = base
        }
        bitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } ?: Box(Modifier.fillMaxSize())
    }
}

// Renders the basemap around the boundary; null if the snapshot fails.
private suspend fun snapshot(
    context: Context,
    boundary: List<GeoPoint>,
    width: Int,
    height: Int,
    density: Float,
): Pair<Bitmap, (GeoPoint) -> PointF>? = suspendCancellableCoroutine { continuation ->
    val bounds = LatLngBounds.Builder().apply {
        boundary.forEach { include(LatLng(it.latitude, it.longitude)) }
    }.build()
    val snapshotter = MapSnapshotter(
        context,
        // The snapshotter takes logical units, the bitmap comes out `density` times denser;
        // the projection below works in bitmap pixels.
        MapSnapshotter.Options(
            (width / density).toInt(),
            (height / density).toInt(),
        )
            .withStyleBuilder(Style.Builder().fromUri(OfflineMap.STYLE_URL))
            .withRegion(padded(bounds))
            .withPixelRatio(density)
            .withLogo(false),
    )
    // Points are projected through the snapshot so the outline lands on the basemap.
    snapshotter.start(
        { shot ->
            val base = shot.bitmap.copy(Bitmap.Config.ARGB_8888, true)
            // The snapshot may finish after the coroutine is cancelled, and resuming a finished
            // continuation throws.
            if (continuation.isActive) {
                continuation.resume(base to { geo: GeoPoint ->
                    shot.pixelForLatLng(LatLng(geo.latitude, geo.longitude))
                })
            }
        },
        {
            // A failed render resumes with null, so the caller falls back to the blank outline.
            if (continuation.isActive) {
                continuation.resume(null)
            }
        },
    )
    // Leaving the composition cancels produceState, and this also stops the pending render.
    continuation.invokeOnCancellation { snapshotter.cancel() }
}

// A blank picture with a flat projection of the boundary; longitudes are scaled by the cosine
// of the middle latitude.
private fun outline(
    boundary: List<GeoPoint>,
    width: Int,
    height: Int,
): Pair<Bitmap, (GeoPoint) -> PointF> {
    val south = boundary.minOf { it.latitude }
    val north = boundary.maxOf { it.latitude }
    val west = boundary.minOf { it.longitude }
    val east = boundary.maxOf { it.longitude }
    // Scaling longitude by cos(mid-latitude) keeps the shape near its true proportions. At 50°N
    // one degree of longitude is drawn about 0.64 times as wide as one of latitude.
    val cos = cos(Math.toRadians((south + north) / 2))
    // Without the floor, a boundary whose points all share one longitude would make the span zero
    // and the division below infinite.
    val spanX = ((east - west) * cos).coerceAtLeast(1e-9)
    val spanY = (north - south).coerceAtLeast(1e-9)
    // Shrinking by 1 - 2 * MARGIN leaves 12% of the limiting side free at each edge. With 300×200
    // px, spanX 0.01 and spanY 0.005, the fits are 30000 and 40000, so scale = 30000 * 0.76 =
    // 22800.
    val scale = minOf(width / spanX, height / spanY) * (1 - 2 * MARGIN)
    // The offsets centre the scaled outline inside the bitmap on both axes.
    val offsetX = (width - spanX * scale) / 2
    val offsetY = (height - spanY * scale) / 2
    val base = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val at = { geo: GeoPoint ->
        PointF(
            (offsetX + (geo.longitude - west) * cos * scale).toFloat(),
            (offsetY + (north - geo.latitude) * scale).toFloat(),
        )
    }
    return base to at
}

private fun draw(
    bitmap: Bitmap,
    boundary: List<GeoPoint>,
    at: (GeoPoint) -> PointF,
    color: Int,
    density: Float,
) {
    val path = Path().apply {
        boundary.forEachIndexed { i, geo ->
            val point = at(geo)
            if (i == 0) moveTo(point.x, point.y) else lineTo(point.x, point.y)
        }
        // close() joins the last point back to the first, so the boundary list need not repeat its
        // start.
        close()
    }
    Canvas(bitmap).apply {
        // Translucent fill in the accent colour, then the outline on top.
        drawPath(
            path,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // Alpha 0x33 (51 of 255, about 20% opacity) replaces the accent's own alpha, and
                // its RGB is kept, so the basemap shows through the fill.
                this.color = (0x33 shl 24) or (color and 0x00FFFFFF)
            },
        )
        drawPath(
            path,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = color
                style = Paint.Style.STROKE
                // The stroke is 2.5 dp wide, converted into bitmap pixels.
                strokeWidth = 2.5f * density
                strokeJoin = Paint.Join.ROUND
            },
        )
    }
}

private fun padded(bounds: LatLngBounds): LatLngBounds {
    // Pads the region in coordinate space.
    val latPad = (bounds.latitudeNorth - bounds.latitudeSouth) * MARGIN * 2
    // Each side is padded by twice MARGIN, 24% of the extent. A span of 0.01° gains 0.0024° on
    // each side, so the full region covers 0.0148°.
    val lonPad = (bounds.longitudeEast - bounds.longitudeWest) * MARGIN * 2
    return LatLngBounds.from(
        bounds.latitudeNorth + latPad,
        bounds.longitudeEast + lonPad,
        bounds.latitudeSouth - latPad,
        bounds.longitudeWest - lonPad,
    )
}
