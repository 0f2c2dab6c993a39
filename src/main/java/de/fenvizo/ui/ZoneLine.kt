package de.fenvizo.ui

/**
 * A line of zone text, and whether it is [urgent].
 */
private class ZoneLine(
    val text: String,
    val urgent: Boolean,
)
