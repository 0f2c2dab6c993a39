package de.fenvizo.shared

import kotlinx.serialization.Serializable

/** How a POI is anchored. */
@Serializable
public enum class PoiKind {
    /**
     * Anchor kinds for a POI.
     */
    QR,

    VIRTUAL,

    PHYSICAL,
}
