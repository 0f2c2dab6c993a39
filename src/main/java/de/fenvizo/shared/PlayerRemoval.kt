package de.fenvizo.shared

import kotlinx.serialization.Serializable

/**
 * Ein tombstone-artiger Undo-Marker für eine Spielerentfernung:
 * "Profil [profileId] wurde zum Zeitpunkt [atMillis] entfernt."
 */
@Serializable
data class PlayerRemoval(
    val profileId: ProfileId,
    val atMillis: Long,
)
