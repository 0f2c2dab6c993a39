/*
 * Draws a decorative frame around composable content, chosen by the style in the design. The
 * FLOATING style gets its own modifier chain: a shadow, a surface fill and a faint outline. Every
 * other style draws the content first and then calls decorate, so its strokes and accents sit on
 * top of the children. Each draw builds the outline again from the shape and the current size.
 */
package de.fenvizo.ui

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.dp

import de.fenvizo.ui.theme.FrameStyle
import de.fenvizo.ui.theme.FenviZoDesign

private val FloatShadow = Color(0x592E2925)
private val PlasmaViolet = Color(0xFFC86BFF)

/**
 * Paints the active frame style of [design] around the content.
 */
fun Modifier.frame(
    design: FenviZoDesign,
    shape: Shape = design.tileShape,
    color: Color = design.line,
): Modifier = when (design.frame) {
    // The shadow comes before the background in the chain, so the fill covers it and only the edge
    // of the shadow shows around the shape.
    FrameStyle.FLOATING -> this
        .shadow(6.dp, shape, ambientColor = FloatShadow, spotColor = FloatShadow)
        .background(design.surface, shape)
        .drawWithContent {
            drawContent()
            val outline = shape.createOutline(size, layoutDirection, this)
            // This hairline is drawn after the content and sits over the children, at 0.5dp and
            // 35% of the given colour's alpha.
            drawOutline(outline, color.copy(alpha = 0.35f), style = Stroke(0.5.dp.toPx()))
        }
    else -> this.drawWithContent { drawContent(); decorate(design, shape, color) }
}

private fun ContentDrawScope.decorate(design: FenviZoDesign, shape: Shape, color: Color) {
    // Built from the current draw size, so the frame follows any resize; every branch below
    // strokes this same outline.
    val outline = shape.createOutline(size, layoutDirection, this)
    val hair = 1.dp.toPx()
    when (design.frame) {
        FrameStyle.HAIRLINE, FrameStyle.FLOATING -> {
            drawOutline(outline, color, style = Stroke(width = hair))
        }
        FrameStyle.EDGE_LIT -> {
            // Glow kept inside the rounded contour.
            clipPath(Path().also { it.addOutline(outline) }) {
                // A stroke is centred on the contour, so the clip keeps only the inner 7dp of the
                // 14dp stroke, giving a faint glow inside the edge.
                drawOutline(outline, design.accent.copy(alpha = 0.07f), style = Stroke(14.dp.toPx()))
            }
            // The border runs from a strong accent at the top down to almost nothing at the
            // bottom.
            drawOutline(
                outline,
                brush = Brush.verticalGradient(
                    0f to design.accent.copy(alpha = 0.9f),
                    0.7f to design.accent.copy(alpha = 0.15f),
                    1f to design.accent.copy(alpha = 0.05f),
                ),
                style = Stroke(width = hair),
            )
        }
        FrameStyle.SPECTRUM -> {
            drawOutline(outline, color, style = Stroke(width = hair))
            val band = Brush.horizontalGradient(
                0f to Color.Transparent,
                0.30f to design.accent,
                0.60f to PlasmaViolet,
                1f to Color.Transparent,
            )
            // Both strips lie on the top edge and are not clipped to the shape; the gradient goes
            // transparent at both ends.
            drawRect(band, topLeft = Offset.Zero, size = Size(size.width, 6.dp.toPx()), alpha = 0.25f)
            drawRect(band, topLeft = Offset.Zero, size = Size(size.width, 2.dp.toPx()))
            // Registration tab on the top edge, inset from the right corner.
            val tab = 54.dp.toPx()
            val inset = 12.dp.toPx() + size.width * 0.04f
            val shaveX = 5.dp.toPx()
            // At a density of 1 and a width of 300, inset is 12 + 12 = 24 and the check is 300 >
            // 102, so left is 222. The tab then spans 222 to 276 on the top edge and narrows to
            // 227 to 271 at 5 down.
            if (size.width > 2f * inset + tab) {
                val left = size.width - inset - tab
                drawPath(
                    path = Path().apply {
                        moveTo(left, 0f)
                        lineTo(left + tab, 0f)
                        lineTo(left + tab - shaveX, shaveX)
                        lineTo(left + shaveX, shaveX)
                        close()
                    },
                    color = design.accent,
                )
            }
        }
        FrameStyle.DOCKED -> {
            drawOutline(outline, color, style = Stroke(width = hair))
            val rail = Path().also { it.addOutline(outline) }
            // The clip makes the 5dp accent rail on the left side follow the rounded corners.
            clipPath(rail) { drawRect(design.accent, size = Size(5.dp.toPx(), size.height)) }
        }
        FrameStyle.TECHNICAL -> {
            drawOutline(outline, color, style = Stroke(width = hair))
            // Inset inner contour in the track colour.
            val arm = 4.dp.toPx()
            // The inner contour is skipped unless both sides exceed 16dp.
            if (size.width > arm * 4f && size.height > arm * 4f) {
                val inner = shape.createOutline(
                    Size(size.width - arm * 2, size.height - arm * 2), layoutDirection, this,
                )
                // The outline is shrunk by twice the arm and shifted by one arm, so it sits 4dp
                // inside on every side.
                translate(arm, arm) { drawOutline(inner, design.track, style = Stroke(width = hair)) }
            }
            // Accent stroke on the border, clipped to the top-right corner.
            val seg = 30.dp.toPx()
            // Only the part inside the 30dp top-right square shows, and the clip also cuts off the
            // half of the stroke outside the bounds.
            clipRect(left = size.width - seg, top = 0f, right = size.width, bottom = seg) {
                drawOutline(outline, design.accent, style = Stroke(width = 3.dp.toPx()))
            }
        }
    }
}
