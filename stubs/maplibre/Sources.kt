// Stand-in for MapLibre Android's style sources (org.maplibre.android.style.sources): a GeoJSON
// source keeps the features it was last given. See stubs/README.md.
package org.maplibre.android.style.sources

import org.maplibre.geojson.FeatureCollection

abstract class Source(val id: String)

class GeoJsonSource(id: String) : Source(id) {
    var features: FeatureCollection? = null
        private set

    fun setGeoJson(features: FeatureCollection) { this.features = features }
}
