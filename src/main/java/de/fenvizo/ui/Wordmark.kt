package de.fenvizo.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import de.fenvizo.R
import de.fenvizo.ui.theme.Design

/** The wordmark face: Chakra Petch Bold Italic. */
private val WordmarkFont = FontFamily(
    Font(R.font.chakra_petch_bold_italic, FontWeight.Bold, FontStyle.Italic),
)

/**
 * The FenviZo wordmark. The letters are set in [WordmarkFont]; the `O` of
 * "NOVA" is replaced by a vector crosshair sitting in the row between the
 * `N` and the `VA`.
 */
@Composable
fun Wordmark(
    modifier: Modifier = Modifier,
    size: TextUnit = 22.sp,
    accent: Color = Design.current.accent,
    color: Color = Design.current.text,
) {
    // Screen readers get one description for the whole row instead of the split letters and an
    // unlabelled canvas.
    Row(
        modifier = modifier.clearAndSetSemantics { contentDescription = "FenviZo" },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Order matters: the crosshair stands in for the O, so it must sit between N and VA.
        Letters("N", size, color)
        Crosshair(size, accent, color)
        Letters("VA", size, color)
        Letters("COIL", size, accent)
    }
}

@Composable
private fun Letters(text: String, size: TextUnit, color: Color) {
    // Wrapping is off so each fragment stays on one line and the row keeps its letter order.
    Text(
        text = text,
        color = color,
        fontSize = size,
        fontStyle = FontStyle.Italic,
        fontWeight = FontWeight.Bold,
        fontFamily = WordmarkFont,
        letterSpacing = 0.02.em,
        softWrap = false,
        maxLines = 1,
    )
}

// Crosshair O: outer ring (radius 40, stroke 15), centre dot (r=9) and four
// cardinal ticks (stroke width 5, length 20) in a 104-unit viewBox. The
// crosshair's diameter is this fraction of the wordmark size.
private const val CROSSHAIR_SCALE = 0.83870965f

@Composable
private fun Crosshair(size: TextUnit, accent: Color, ring: Color) {
    val density = LocalDensity.current
    // TextUnit is scaled before toDp so the crosshair follows the font scale like the letters do;
    // at 22.sp it is about 18.45.sp across.
    val diameter = with(density) { (size * CROSSHAIR_SCALE).toDp() }
    Canvas(
        modifier = Modifier
            // Start inset next to the N, end inset before the VA.
            .padding(start = diameter * 0.03f, end = diameter * 0.05f)
            .size(diameter),
    ) {
        // One viewBox unit in pixels; minDimension keeps the drawing square if the canvas is not.
        // At 104 px across, u is 1 and the ring radius is 40 px.
        val u = this.size.minDimension / 104f // viewBox: 0 0 104 104
        val centre = center
        drawCircle(ring, radius = 40f * u, center = centre, style = Stroke(width = 15f * u))
        drawCircle(accent, radius = 9f * u, center = centre)
        val tick = 5f * u
        // Ticks run from each edge 20 units inward, so with the ring stroke spanning 32.5 to 47.5
        // units from centre they overlap it and stop short of the dot.
        drawLine(accent, Offset(centre.x, 0f), Offset(centre.x, 20f * u), strokeWidth = tick)
        drawLine(accent, Offset(centre.x, 84f * u), Offset(centre.x, 104f * u), strokeWidth = tick)
        drawLine(accent, Offset(0f, centre.y), Offset(20f * u, centre.y), strokeWidth = tick)
        drawLine(accent, Offset(84f * u, centre.y), Offset(104f * u, centre.y), strokeWidth = tick)
    }
}
