package de.fenvizo.shared

import org.locationtech.jts.algorithm.PointLocation
import org.locationtech.jts.algorithm.construct.MaximumInscribedCircle
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

private const val EARTH_RADIUS_METERS = 6_371_000.0
private const val METERS_PER_DEGREE = 111_320.0

/** Great-circle (haversine) distance in metres between two points. */
fun metersBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
    // Rounding can push a slightly above 1 for near-antipodal points, where asin would give NaN.
    return 2 * EARTH_RADIUS_METERS * asin(sqrt(a.coerceAtMost(1.0)))
}

/** Whether [point] lies inside [polygon] or on its edge; fewer than three corners contain nothing. */
fun inside(polygon: List<GeoPoint>, point: GeoPoint): Boolean =
    polygon.size >= 3 && PointLocation.isInRing(
        Coordinate(point.longitude, point.latitude),
        (polygon + polygon.first()).map { Coordinate(it.longitude, it.latitude) }.toTypedArray(),
    )

/** The largest circle inside the [field] polygon (its pole of inaccessibility); null below three corners. */
fun largestCircleIn(field: List<GeoPoint>): Circle? {
    if (field.size < 3) return null
    // Local plane in metres around the first corner, so the circle is round on the ground.
    val lat0 = field.first().latitude
    val lon0 = field.first().longitude
    // A degree of longitude shrinks with latitude: at 52.52° it is about 111,320 × 0.608 ≈ 67,700
    // m.
    val perLon = METERS_PER_DEGREE * cos(Math.toRadians(lat0))
    // Repeats the first corner to close the ring, as JTS polygons require.
    val ring = (field + field.first())
        .map { Coordinate((it.longitude - lon0) * perLon, (it.latitude - lat0) * METERS_PER_DEGREE) }
    // Tolerance 0.5 in plane units, so the centre is found to within half a metre.
    val circle = MaximumInscribedCircle(GeometryFactory().createPolygon(ring.toTypedArray()), 0.5)
    val centre = circle.center.coordinate
    // The radius is already in metres; only the centre goes back to degrees.
    return Circle(lat0 + centre.y / METERS_PER_DEGREE, lon0 + centre.x / perLon, circle.radiusLine.length)
}
