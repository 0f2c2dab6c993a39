// Stand-in for MapLibre Android's map view (org.maplibre.android.maps): MapView is a plain view that
// draws no tiles (the native renderer can't load on the JVM) but keeps the map state the app uses:
// camera, style with its sources and layers, gesture settings, and taps and long presses turned
// into coordinates through a Web Mercator projection. See stubs/README.md.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Bundle
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tan
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap(this)

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = map.click(PointF(e.x, e.y))
        override fun onLongPress(e: MotionEvent) { map.longClick(PointF(e.x, e.y)) }
    })

    /** Hands out the map once the view is ready: on the next main-loop turn, as the real one does. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        post { callback.onMapReady(map) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = gestures.onTouchEvent(event)

    /**
     * These lifecycle calls do nothing here, while MapLibre's MapView uses them to create, start,
     * pause and destroy its renderer.
     */
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}
}

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapLibreMap internal constructor(private val view: MapView) {
    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    fun interface OnMapLongClickListener {
        fun onMapLongClick(point: LatLng): Boolean
    }

    val uiSettings = UiSettings()
    val projection = Projection()

    var cameraTarget = LatLng(0.0, 0.0)
        private set
    var cameraZoom = 0.0
        private set

    var style: Style? = null
        private set

    private val clickListeners = mutableListOf<OnMapClickListener>()
    private val longClickListeners = mutableListOf<OnMapLongClickListener>()

    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners += listener }

    fun addOnMapLongClickListener(listener: OnMapLongClickListener) { longClickListeners += listener }

    internal fun click(at: PointF) = clickListeners.any { it.onMapClick(projection.fromScreenLocation(at)) }

    internal fun longClick(at: PointF) = longClickListeners.any { it.onMapLongClick(projection.fromScreenLocation(at)) }

    /** Builds the style and reports it loaded on the next main-loop turn. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val next = Style(builder.uri, builder.json)
        style = next
        view.post { if (style === next) callback.onStyleLoaded(next) }
    }

    fun moveCamera(update: CameraUpdate) {
        when (update) {
            is CameraUpdate.ToPosition -> { cameraTarget = update.target; cameraZoom = update.zoom }
            is CameraUpdate.ToBounds -> {
                val b = update.bounds
                cameraTarget = LatLng((mercatorY(b.latitudeNorth) + mercatorY(b.latitudeSouth)).let { latitudeOf(it / 2) },
                    (b.longitudeEast + b.longitudeWest) / 2)
                val w = max(1, view.width - 2 * update.padding).toDouble()
                val h = max(1, view.height - 2 * update.padding).toDouble()
                val spanX = max((b.longitudeEast - b.longitudeWest) / 360, 1e-12)
                val spanY = max(mercatorY(b.latitudeSouth) - mercatorY(b.latitudeNorth), 1e-12)
                cameraZoom = log2(min(w / (spanX * TILE), h / (spanY * TILE))).coerceIn(0.0, 22.0)
            }
        }
    }

    class UiSettings {
        /**
         * These flags and gravities are only stored; this view has no rotate or tilt gestures and
         * no logo or attribution views, so unlike MapLibre, setting them changes nothing on
         * screen.
         */
        var isRotateGesturesEnabled = true
        var isTiltGesturesEnabled = true
        var logoGravity = Gravity.BOTTOM or Gravity.START
        var attributionGravity = Gravity.BOTTOM or Gravity.START
    }

    /** Web Mercator around the camera target, which sits in the middle of the view. */
    inner class Projection {
        private val worldSize get() = TILE * Math.pow(2.0, cameraZoom)

        fun toScreenLocation(point: LatLng) = PointF(
            (view.width / 2.0 + (point.longitude - cameraTarget.longitude) / 360 * worldSize).toFloat(),
            (view.height / 2.0 + (mercatorY(point.latitude) - mercatorY(cameraTarget.latitude)) * worldSize).toFloat(),
        )

        fun fromScreenLocation(point: PointF) = LatLng(
            latitudeOf(mercatorY(cameraTarget.latitude) + (point.y - view.height / 2.0) / worldSize),
            cameraTarget.longitude + (point.x - view.width / 2.0) / worldSize * 360,
        )
    }

    private companion object {
        const val TILE = 512.0

        /** 0 at the top of the world, 1 at the bottom. */
        fun mercatorY(latitude: Double) = 0.5 - ln(tan(PI / 4 + Math.toRadians(latitude) / 2)) / (2 * PI)

        fun latitudeOf(y: Double) = Math.toDegrees(2 * atan(exp((0.5 - y) * 2 * PI)) - PI / 2)
    }
}

class Style internal constructor(val uri: String?, val json: String?) {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        internal var uri: String? = null
        internal var json: String? = null

        fun fromUri(uri: String): Builder = apply { this.uri = uri }

        fun fromJson(json: String): Builder = apply { this.json = json }
    }

    private val sources = LinkedHashMap<String, Source>()
    private val layers = mutableListOf<Layer>()

    fun addSource(source: Source) {
        // A duplicate source id fails with IllegalStateException here; MapLibre throws its
        // CannotAddSourceException.
        check(source.id !in sources) { "Source ${source.id} already exists" }
        sources[source.id] = source
    }

    fun addLayer(layer: Layer) {
        // A duplicate layer id fails with IllegalStateException here; MapLibre throws its
        // CannotAddLayerException.
        check(layers.none { it.id == layer.id }) { "Layer ${layer.id} already exists" }
        layers += layer
    }

    private val images = LinkedHashMap<String, Bitmap>()

    fun addImage(name: String, image: Bitmap) { images[name] = image }

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as? T

    fun getLayer(id: String): Layer? = layers.firstOrNull { it.id == id }
}
