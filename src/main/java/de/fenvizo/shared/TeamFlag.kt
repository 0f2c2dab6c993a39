package de.fenvizo.shared

import kotlinx.serialization.Serializable

/**
 * A team's flag: carried by [carrier], lying at [latitude]/[longitude] until [returnAtMillis], or at home
 * when all are null.
 */
@Serializable
data class TeamFlag(
    val team: TeamId,
    val carrier: GunId? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val returnAtMillis: Long? = null,
) {
    /** The flag code that picks this flag up. */
    val code: PoiCode get() = PoiCode.flag(team)
}
