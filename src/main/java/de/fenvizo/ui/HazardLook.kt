package de.fenvizo.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Ein Signal-Look: Name, Warnfarbe, Randfarbe und Farbmuster.
 */
class HazardLook(
    val name: Int,
    val warning: Int,
    val edge: Color,
    val swatch: Brush,
)
