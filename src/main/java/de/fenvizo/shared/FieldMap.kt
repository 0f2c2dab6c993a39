package de.fenvizo.shared

import kotlinx.serialization.Serializable

/**
 * Ein importiertes taktisches Feld: die Arena-Umfahrung plus beliebige Marker
 * (Spawn, Deckung, Sektorgrenze, Extraktionspunkt, …). Gehört zum Feld
 * [fieldId] und gilt für die Modi in [modeIds].
 */
@Serializable
data class FieldMap(
    val id: String,
    val fieldId: String,
    val name: String,
    /** Modi, für die die Karte gilt; leer = für alle Modi. */
    val modeIds: List<String> = emptyList(),
    /** Die Umfahrung der taktischen Fläche. */
    val boundary: List<GeoPoint> = emptyList(),
    /** Beliebige weitere Marker der Karte (Spawns, Deckung, …). */
    val markers: List<MapPoi> = emptyList(),
    /** Änderungszeitpunkt in Millisekunden. */
    val updatedAtMillis: Long = 0L,
    /** Tombstone: die Karte ist als gelöscht markiert. */
    val deleted: Boolean = false,
) {
    /** Ob die Karte für den Modus [modeId] gilt (leere Liste = für alle). */
    fun fits(modeId: String): Boolean = modeIds.isEmpty() || modeId in modeIds

    /** Ob die Karte für mindestens einen Modus mit Kontrollpunkten gilt (leere Liste = ja). */
    val allowsControlPoints: Boolean
        get() = modeIds.isEmpty() || modeIds.any { it in CONTROL_POINT_MODE_IDS }
}
