// Stand-in for MapLibre Android's map snapshotter (org.maplibre.android.snapshotter): rendering a
// map picture needs the native renderer, which can't load on the JVM host, so every snapshot
// reports an error (callers fall back to drawing without a base map). See stubs/README.md.
package org.maplibre.android.snapshotter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.Style

class MapSnapshot(val bitmap: Bitmap, private val project: (LatLng) -> PointF) {
    fun pixelForLatLng(latLng: LatLng): PointF = project(latLng)
}

class MapSnapshotter(context: Context, private val options: Options) {
    fun interface SnapshotReadyCallback {
        fun onSnapshotReady(snapshot: MapSnapshot)
    }

    fun interface ErrorHandler {
        fun onError(error: String)
    }

    class Options(val width: Int, val height: Int) {
        var styleBuilder: Style.Builder? = null
            private set
        var region: LatLngBounds? = null
            private set
        var pixelRatio = 1f
            private set
        var showLogo = true
            private set

        fun withStyleBuilder(builder: Style.Builder): Options = apply { styleBuilder = builder }
        fun withRegion(region: LatLngBounds): Options = apply { this.region = region }
        fun withPixelRatio(ratio: Float): Options = apply { pixelRatio = ratio }
        fun withLogo(show: Boolean): Options = apply { showLogo = show }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var cancelled = false

    /**
     * The options go unread here; MapLibre renders their size, style and region.
     */
    fun start(callback: SnapshotReadyCallback, errorHandler: ErrorHandler) {
        handler.post { if (!cancelled) errorHandler.onError("No map renderer on this host") }
    }

    fun cancel() { cancelled = true }
}
