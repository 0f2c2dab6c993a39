package de.fenvizo.ui.theme

/** Which gauges show health and ammo in the HUD. */
enum class GaugeStyle {
    /** GlassTile tiles. */
    TILES,
    /** HexGauge honeycomb cells. */
    HEX,
    /** The CombatStrip bars. */
    STRIP,
    /** GlowGauge rings. */
    GLOW,
}
