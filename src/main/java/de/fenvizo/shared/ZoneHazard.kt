package de.fenvizo.shared

import kotlinx.serialization.Serializable

/** Kind of hazard a zone represents. */
@Serializable
enum class ZoneHazard {
    /**
     * Adding a hazard here adds it to picks.
     */
    FIRE, RADIATION, COLD, POISON, STORM,
    /** Not part of [Companion.picks]. */
    RANDOM;

    /**
     * Use picks to choose a concrete hazard; RANDOM is never a result.
     */
    companion object {
        /** All hazards except [RANDOM]. */
        val picks = entries.filter { it != RANDOM }
    }
}
