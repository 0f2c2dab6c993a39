package de.fenvizo.ui.theme

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

/**
 * A complete design: palette, fonts, shapes and the style switches
 * that go with them.
 */
data class FenviZoDesign(
    val id: String,
    val nameRes: Int,
    val descriptionRes: Int,

    val background: Color,

    /** A raised surface. */
    val surface: Color,

    /** A recessed surface. */
    val surfaceDeep: Color,

    val track: Color,

    /** Frames and rulings. */
    val line: Color,

    val text: Color,
    val textSoft: Color,
    val textMuted: Color,

    val accent: Color,

    /** Whatever sits *on* the accent colour. */
    val onAccent: Color,

    val accentGround: Color,

    val displayFont: FontFamily,
    val bodyFont: FontFamily,

    val buttonShape: CornerBasedShape,
    val tileShape: CornerBasedShape,
    val smallShape: CornerBasedShape,

    val glow: Boolean = false,

    val frame: FrameStyle = FrameStyle.HAIRLINE,

    val gauges: GaugeStyle = GaugeStyle.TILES,

    /** Optional colours for the health and ammo gauges; null when unset. */
    val gaugeHealth: Color? = null,
    val gaugeAmmo: Color? = null,

    val fullScreenOverlays: Boolean = false,

    /** Whether this is a light design. */
    val light: Boolean = false,
)
