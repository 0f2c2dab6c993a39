// Stand-in for MapLibre Android's style expressions (org.maplibre.android.style.expressions): a
// layer property read from each feature, kept as written; nothing is evaluated. See stubs/README.md.
package org.maplibre.android.style.expressions

class Expression private constructor(val operator: String, val arguments: List<Any>) {
    companion object {
        /** The value of the feature's property [key]. */
        @JvmStatic fun get(key: String) = Expression("get", listOf(key))
    }
}
