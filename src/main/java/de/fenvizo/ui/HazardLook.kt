package de.fenvizo.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * A hazard's look: its name, its warning, the edge colour and a colour swatch.
 */
class HazardLook(
    val name: Int,
    val warning: Int,
    val edge: Color,
    val swatch: Brush,
)
