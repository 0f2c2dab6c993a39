package de.fenvizo.ui

/**
 * A color tint with its opacity and optional stripes.
 */
internal class Tint(
    val color: String,
    val opacity: Float,
    /** Null where no stripes are drawn. */
    val stripes: Stripes? = null,
)
