package de.fenvizo.ui

import androidx.compose.ui.graphics.Color

/**
 * One falling piece, with its position, timing and motion values and color.
 */
private class Piece(
    val x: Float,
    val delay: Float,
    val speed: Float,
    val sway: Float,
    val phase: Float,
    val spin: Float,
    val width: Float,
    val color: Color,
)
