package de.fenvizo.ui

import androidx.compose.ui.graphics.Color

/** A named point at [latitude]/[longitude], drawn in [color], with an optional [flag] color. */
internal data class Dot(val latitude: Double, val longitude: Double, val name: String, val color: Color, val me: Boolean, val flag: Color? = null)
