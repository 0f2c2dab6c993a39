package de.fenvizo.ui.theme

/** How tiles are framed (Modifier.frame in Frames.kt). */
enum class FrameStyle {
    /** A plain one-pixel line. */
    HAIRLINE,
    /** A raised surface with a soft shadow. */
    FLOATING,
    /** A faint inner glow, lit from the top edge. */
    EDGE_LIT,
    /** A colour band along the top with a tab. */
    SPECTRUM,
    /** An accent rail docked on the left edge. */
    DOCKED,
    /** An inset contour and an accent corner. */
    TECHNICAL,
}
