package de.fenvizo.ui

/**
 * Parallel stripes laid over a tint; with [crossed], a crosshatch in one color.
 */
internal class Stripes(
    /** One color for both directions. */
    val color: String,
    val width: Float,
    val opacity: Float,
    /** Number of stripes across. */
    val across: Int,
    /** Whether a second, opposite direction is drawn. */
    val crossed: Boolean,
)
