/*
 * Three serializable end causes, encoded by default as their constant names.
 */
package de.fenvizo.shared

import kotlinx.serialization.Serializable

@Serializable
enum class EndReason {
    TIME_UP,
    WIN_CONDITION,
    ENDED_BY_HOST,
}
