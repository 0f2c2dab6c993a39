package de.fenvizo.shared

import kotlinx.serialization.Serializable

/**
 * A tombstone-like undo marker for removing a player:
 * "Profile [profileId] was removed at time [atMillis]."
 */
@Serializable
data class PlayerRemoval(
    val profileId: ProfileId,
    val atMillis: Long,
)
