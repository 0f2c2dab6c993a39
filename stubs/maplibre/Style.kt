// Stand-in for MapLibre Android's style layers and sources (org.maplibre.android.style): layers keep
// their properties and sources their GeoJSON; nothing is drawn. See stubs/README.md.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

class PropertyValue<T>(val name: String, val value: T)

abstract class Layer(val id: String, val sourceId: String) {
    private val properties = LinkedHashMap<String, PropertyValue<*>>()

    fun getProperty(name: String): PropertyValue<*>? = properties[name]

    fun setProperties(vararg values: PropertyValue<*>) = set(values)

    protected fun set(values: Array<out PropertyValue<*>>) = values.forEach { properties[it.name] = it }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>): LineLayer = apply { set(values) }
}

class FillLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>): FillLayer = apply { set(values) }
}

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>): CircleLayer = apply { set(values) }
}

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>): SymbolLayer = apply { set(values) }
}

object PropertyFactory {
    @JvmStatic fun lineColor(color: Int) = PropertyValue("line-color", color)
    @JvmStatic fun lineColor(color: String) = PropertyValue("line-color", color)
    @JvmStatic fun lineOpacity(opacity: Float) = PropertyValue("line-opacity", opacity)
    @JvmStatic fun lineWidth(width: Float) = PropertyValue("line-width", width)
    @JvmStatic fun lineDasharray(dashes: Array<Float>) = PropertyValue("line-dasharray", dashes)
    @JvmStatic fun fillColor(color: Int) = PropertyValue("fill-color", color)
    @JvmStatic fun fillColor(color: String) = PropertyValue("fill-color", color)
    @JvmStatic fun fillOpacity(opacity: Float) = PropertyValue("fill-opacity", opacity)
    @JvmStatic fun circleColor(color: Int) = PropertyValue("circle-color", color)
    @JvmStatic fun circleColor(color: Expression) = PropertyValue("circle-color", color)
    @JvmStatic fun circleRadius(radius: Float) = PropertyValue("circle-radius", radius)
    @JvmStatic fun circleRadius(radius: Expression) = PropertyValue("circle-radius", radius)
    @JvmStatic fun circleStrokeColor(color: String) = PropertyValue("circle-stroke-color", color)
    @JvmStatic fun circleStrokeWidth(width: Float) = PropertyValue("circle-stroke-width", width)
    @JvmStatic fun circleStrokeWidth(width: Expression) = PropertyValue("circle-stroke-width", width)
    @JvmStatic fun iconImage(name: String) = PropertyValue("icon-image", name)
    @JvmStatic fun iconAllowOverlap(allow: Boolean) = PropertyValue("icon-allow-overlap", allow)
}
