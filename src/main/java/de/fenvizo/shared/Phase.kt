/*
 * Three game phases, serializable through kotlinx.serialization by enum name.
 */
package de.fenvizo.shared

import kotlinx.serialization.Serializable

@Serializable
enum class Phase { LOBBY, RUNNING, ENDED }
