package de.fenvizo.ui

import org.maplibre.geojson.Point

/**
 * Holds a coordinate pair, a radius in metres, a point list and two caller-supplied functions.
 */
internal class Safe(
    val latitude: Double, val longitude: Double, val radiusMeters: Double,
    val hole: List<Point>,
    val near: (Double, Double, Double) -> Boolean,
    val outside: (Double, Double, Double, Double) -> List<Pair<Pair<Double,Double>,Pair<Double,Double>>>,
)
