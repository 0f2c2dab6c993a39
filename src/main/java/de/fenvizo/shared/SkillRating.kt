package de.fenvizo.shared

import kotlinx.serialization.Serializable

/** A Weng–Lin skill rating: estimated skill [mu] and its uncertainty [sigma]. */
@Serializable
data class SkillRating(
    val mu: Double = 25.0,
    val sigma: Double = 25.0 / 3,
)
