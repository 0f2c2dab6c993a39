package de.fenvizo.shared

import kotlinx.serialization.Serializable

/** A single kill with its time offset in milliseconds, identifying who and whom. */
@Serializable
data class KillEntry(
    val offsetMillis: Long,
    val killer: GunId,
    val target: GunId,
)
