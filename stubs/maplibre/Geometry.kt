// Stand-in for MapLibre Android's geometry types (org.maplibre.android.geometry): the members the
// app calls, as plain values. See stubs/README.md.
package org.maplibre.android.geometry

/**
 * This LatLng accepts any latitude, while MapLibre's throws for latitudes outside -90 to 90.
 */
data class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds private constructor(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    class Builder {
        private val points = mutableListOf<LatLng>()

        fun include(point: LatLng): Builder = apply { points += point }

        fun build(): LatLngBounds {
            require(points.size > 1) { "Cannot create a LatLngBounds from fewer than two points" }
            return from(points.maxOf { it.latitude }, points.maxOf { it.longitude },
                points.minOf { it.latitude }, points.minOf { it.longitude })
        }
    }

    companion object {
        @JvmStatic
        fun from(latNorth: Double, lonEast: Double, latSouth: Double, lonWest: Double) =
            LatLngBounds(latNorth, lonEast, latSouth, lonWest)
    }
}
