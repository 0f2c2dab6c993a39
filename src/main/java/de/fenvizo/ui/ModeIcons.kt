/*
 * Draws a 54x54 vector icon for a game mode id from SVG-style path strings. modeIcon reads the
 * accent and the colors of teams 1 and 2, then caches buildModeIcon on those keys. buildModeIcon
 * picks each mode's shapes and adds them through addStroke (a 3-wide outline with optional fill)
 * or addDot (fill only). circle turns a center and radius into a path string, and DASHED_RING is a
 * fixed dashed circle shared by two modes.
 */
package de.fenvizo.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp
import de.fenvizo.shared.TeamId
import de.fenvizo.ui.theme.Design

/**
 * Vector icon for a game mode, tinted with the current accent and the team colors.
 */
@Composable
fun modeIcon(modeId: String): ImageVector {
    // Read during composition and used as remember keys, so a theme change rebuilds the icon.
    val accent = Design.current.accent
    val red = teamColor(TeamId(1))
    val blue = teamColor(TeamId(2))
    // Rebuilt only when the mode or one of the colors changes.
    return remember(modeId, accent, red, blue) { buildModeIcon(modeId, accent, red, blue) }
}

private fun buildModeIcon(modeId: String, accent: Color, red: Color, blue: Color): ImageVector {
    // A 70% alpha variant for secondary strokes such as rings and speed lines.
    val soft = accent.copy(alpha = 0.7f)
    // The viewport equals the default size, so one path unit maps to one dp.
    val builder = ImageVector.Builder(
        name = modeId,
        defaultWidth = 54.dp,
        defaultHeight = 54.dp,
        viewportWidth = 54f,
        viewportHeight = 54f,
    )
    // An id without a branch adds no paths, so build returns an empty 54x54 icon.
    when (modeId) {
        // Zigzag line with three dots.
        "assault" -> {
            // The dots sit on the line's corners and end, traced through the relative l segments:
            // start (6,44), +12,-12 gives (18,32), +10,+8 gives (28,40), +20,-24 gives (48,16).
            builder.addStroke("M6,44l12,-12 10,8 20,-24", accent)
            listOf(18f to 32f, 28f to 40f, 48f to 16f).forEach { (x, y) ->
                builder.addDot(circle(x, y, 3f), accent)
            }
        }

        // Dashed ring around a target.
        "br" -> {
            builder.addStroke(DASHED_RING, soft)
            // The target is centered at (30,25), off the ring's center of (27,27).
            builder.addStroke(circle(30f, 25f, 11f), accent)
            builder.addDot(circle(30f, 25f, 3f), accent)
        }

        // Runner with speed lines.
        "rm" -> {
            builder.addStroke(circle(31f, 9f, 5f), accent)
            builder.addStroke("M29,16l-8,12 9,6 -4,14M21,28l-9,2M30,22l10,6", accent)
            builder.addStroke("M4,18h10M2,26h8", soft)
        }

        // Blue flag on the pole, red arrow.
        "ctf" -> {
            builder.addStroke("M10,48V8", blue)
            builder.addStroke("M10,9h22l-5,7 5,7H10", blue, fill = blue.copy(alpha = 0.3f))
            builder.addStroke("M40,30l8,8 -8,8", red)
            builder.addStroke("M26,38h22", red)
        }

        // Dashed ring around a filled point marked with an "A".
        "dom" -> {
            builder.addStroke(DASHED_RING, soft)
            builder.addDot(circle(27f, 27f, 14f), accent)
            // Near-black strokes draw the letter over the accent-filled disk.
            builder.addStroke("M21.5,34.5 L27,19.5 L32.5,34.5 M23.6,29 h6.8", Color.Black.copy(alpha = 0.85f))
        }

        // Sight with axes.
        "ffa" -> {
            builder.addStroke(circle(27f, 27f, 16f), accent)
            builder.addDot(circle(27f, 27f, 4f), accent)
            builder.addStroke("M27,3v10M27,41v10M3,27h10M41,27h10", accent)
        }

        // Two opposing heads.
        "tdm" -> {
            builder.addStroke(circle(19f, 20f, 8f), red)
            builder.addStroke(circle(35f, 20f, 8f), blue)
            // The s command mirrors the previous c control point, so each shoulder curve has a
            // symmetric second half.
            builder.addStroke("M5,46c2,-9 8,-13 14,-13s12,4 14,13", red)
            builder.addStroke("M21,46c2,-9 8,-13 14,-13s12,4 14,13", blue)
        }

        // Ticket with a red cross.
        "elim" -> {
            // Each side runs 8 units straight, then a radius-4 arc spans 8 units, cutting a
            // half-circle notch into the ticket.
            builder.addStroke(
                "M8,15h38v8a4,4 0 0,0 0,8v8H8v-8a4,4 0 0,0 0,-8z",
                accent,
                fill = accent.copy(alpha = 0.18f),
            )
            builder.addStroke("M20,15v24", soft)
            builder.addStroke("M28,21l12,12M40,21l-12,12", red)
        }
    }
    return builder.build()
}

/**
 * Adds an outline with a stroke width of 3 viewport units; the path is filled only when fill is
 * given.
 */
private fun ImageVector.Builder.addStroke(
    path: String,
    color: Color,
    fill: Color? = null,
) {
    // The string is parsed on each call, which happens only when modeIcon's cache is rebuilt.
    addPath(
        pathData = PathParser().parsePathString(path).toNodes(),
        stroke = SolidColor(color),
        strokeLineWidth = 3f,
        fill = fill?.let { SolidColor(it) },
    )
}

/**
 * Adds a filled shape with no outline.
 */
private fun ImageVector.Builder.addDot(
    path: String,
    color: Color,
) {
    addPath(
        pathData = PathParser().parsePathString(path).toNodes(),
        fill = SolidColor(color),
    )
}

/** Circle path built from two half-circle arc commands. */
private fun circle(
    cx: Float,
    cy: Float,
    r: Float,
): String = "M${cx - r},${cy} a$r,$r 0 1,0 ${2f * r},0 a$r,$r 0 1,0 ${-2f * r},0"

// 12 short arcs along the r=22 circle.
private const val DASHED_RING =
    "M27.00,5.00 A22,22 0 0,1 32.93,5.81 M38.00,7.95 A22,22 0 0,1 42.73,11.61 " +
        "M46.05,16.00 A22,22 0 0,1 48.31,21.54 M49.00,27.00 A22,22 0 0,1 48.19,32.93 " +
        "M46.05,38.00 A22,22 0 0,1 42.39,42.73 M38.00,46.05 A22,22 0 0,1 32.46,48.31 " +
        "M27.00,49.00 A22,22 0 0,1 21.07,48.19 M16.00,46.05 A22,22 0 0,1 11.27,42.39 " +
        "M7.95,38.00 A22,22 0 0,1 5.69,32.46 M5.00,27.00 A22,22 0 0,1 5.81,21.07 " +
        "M7.95,16.00 A22,22 0 0,1 11.61,11.27 M16.00,7.95 A22,22 0 0,1 21.54,5.69"
