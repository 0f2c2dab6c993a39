package de.fenvizo.shared

/**
 * How a weapon fires.
 */
enum class FireMode {
    /** Full auto. */
    AUTO,
    /** Single shot. */
    SINGLE,
    /** Burst. */
    BURST,
}
