// Stand-in for MapLibre Android's camera updates (org.maplibre.android.camera): a target to look
// at, applied by the stand-in MapLibreMap. See stubs/README.md.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

sealed interface CameraUpdate {
    data class ToPosition(val target: LatLng, val zoom: Double) : CameraUpdate
    data class ToBounds(val bounds: LatLngBounds, val padding: Int) : CameraUpdate
}

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double): CameraUpdate = CameraUpdate.ToPosition(latLng, zoom)

    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate = CameraUpdate.ToBounds(bounds, padding)
}
