package de.fenvizo.ui

/** Extra value shown with a gauge: a count, marks, or unlimited. */
sealed interface GaugeExtra {
    /** Count of lives, with [lives] set, or a plain count. */
    data class Count(val value: Int, val lives: Boolean = false) : GaugeExtra

    /** [left] of [max] marks remaining. */
    data class Marks(val left: Int, val max: Int) : GaugeExtra

    /** No limit. */
    data object Unlimited : GaugeExtra
}
