package de.fenvizo.shared

import kotlinx.serialization.Serializable

/**
 * A loot drop on the world map that becomes available once it has landed.
 */
@Serializable
data class SupplyDrop(
    val id: String,
    val latitude: Double,
    val longitude: Double,
    /** Epoch millis when the drop touches down. */
    val landsAtMillis: Long,
    val radiusMeters: Int = VirtualPois.DEFAULT_RADIUS_METERS,
) {
    /** The loot-box code that identifies this drop. */
    val code: PoiCode get() = PoiCode(PoiType.LOOT_BOX, id)

    /**
     * Inclusive boundary: at exactly landsAtMillis the drop counts as landed, e.g. now 1000 and
     * landsAt 1000 gives true.
     */
    fun landed(nowMillis: Long): Boolean = nowMillis >= landsAtMillis
}
