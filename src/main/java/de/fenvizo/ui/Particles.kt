/*
 * Holds one particle style: fill and optional stroke, radius, blur, offsets, period and pulse
 * flag.
 */
package de.fenvizo.ui

private class Particles(
    val fill: String,
    val radius: Float,
    val blur: Float,
    val dx: Float,
    val dy: Float,
    val periodMillis: Long,
    val stroke: String? = null,
    val pulse: Boolean = false,
)
