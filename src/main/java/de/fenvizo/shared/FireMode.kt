package de.fenvizo.shared

/**
 * Schussart einer Waffe.
 */
enum class FireMode {
    /** Dauerfeuer. */
    AUTO,
    /** Einzelschuss. */
    SINGLE,
    /** Feuerstoß. */
    BURST,
}
