package de.fenvizo.server

import de.fenvizo.shared.GunId
import de.fenvizo.shared.ItemOutcome
import de.fenvizo.shared.MapPoi
import de.fenvizo.shared.PlayerPosition
import de.fenvizo.shared.PoiCode
import de.fenvizo.shared.PoiKind
import de.fenvizo.shared.VirtualPois

/**
 * Derives virtual updates from accepted GPS positions: tracks, per gun, which virtual POIs it stands in and
 * reports those whose dwell time has completed.
 */
internal class VirtualPoiTracker(pois: List<MapPoi>) {
    /** One tracked POI with its parsed code. */
    data class Target(val key: String, val code: PoiCode, val latitude: Double, val longitude: Double, val radiusMeters: Int)

    /**
     * The key comes from the index in the full list, so it stays stable only while the list passed
     * in is unchanged.
     */
    private val fixed: List<Target> = pois.withIndex().mapNotNull { (index, poi) ->
        val code = PoiCode.parse(poi.code)
        if (poi.kind != PoiKind.VIRTUAL || code == null) null
        else Target("poi-$index", code, poi.latitude, poi.longitude, poi.radiusMeters)
    }

    /** Which targets each gun stands in and since when, plus the last confirmed outcome for each. */
    private val visits = mutableMapOf<GunId, MutableMap<String, Visit>>()
    private class Visit(var sinceMillis: Long, var lastOutcome: ItemOutcome? = null)

    val isEmpty get() = fixed.isEmpty()

    /**
     * The targets whose dwell has completed for [gunId] with its latest position, or empty when there is no fix,
     * it is too old, or it is too coarse to trust (in which case all of the gun's presence is dropped). Entering
     * or leaving a target updates the gun's presence; reporting a target as due does not reset its dwell timer.
     * The caller must confirm use with [used].
     */
    fun due(
        gunId: GunId,
        position: PlayerPosition?,
        nowMillis: Long,
        others: List<Target> = emptyList(),
    ): List<Target> {
        // A gun gets an entry even on its first call without a fix, so inside can scan every gun
        // seen so far.
        val mine = visits.getOrPut(gunId) { mutableMapOf() }
        // Drop all presence when the fix is missing, older than 10 s, or too coarse.
        if (position == null || nowMillis - position.timeMillis > VirtualPois.STALE_MILLIS || !VirtualPois.accurate(position.position)) {
            mine.clear()
            return emptyList()
        }
        val targets = fixed + others
        // Drops visits to targets no longer offered, for example a POI in others that vanished, so
        // their dwell cannot resume later from an old start time.
        mine.keys.retainAll(targets.map { it.key }.toSet())

        val due = mutableListOf<Target>()
        for (target in targets) {
            val dwelling = mine[target.key]
            // Passing whether the gun already dwells here lets the containment test treat entering
            // and staying differently, so a gun near the edge is not dropped and re-added on every
            // fix.
            val inside = VirtualPois.inside(target.latitude, target.longitude, target.radiusMeters, position.position, dwelling != null)
            if (!inside) {
                mine.remove(target.key)
                continue
            }
            if (dwelling == null) {
                mine[target.key] = Visit(nowMillis)
                continue
            }
            // The dwell is measured from entry, or from the last confirmation in used, so an
            // unconfirmed due target is reported again on every later fix.
            if (nowMillis - dwelling.sinceMillis >= VirtualPois.dwellMillis(target.code.type)) {
                due.add(target)
            }
        }
        return due
    }

    /**
     * Record the confirmed server outcome and tell whether it counts. Outcomes in [GameServer.USED] or
     * [GameServer.FLAG_MOVES] always count; FULL counts only after a different outcome that was neither;
     * any other outcome counts only when it differs from the previous one.
     */
    fun used(gunId: GunId, target: Target, outcome: ItemOutcome, nowMillis: Long): Boolean {
        // Returns false when the gun has since left the target or lost its fix, because its visit
        // is gone and the outcome cannot be tied to a stay.
        val visit = visits[gunId]?.get(target.key) ?: return false
        val previous = visit.lastOutcome
        // Restart the dwell timer from confirmation.
        visit.sinceMillis = nowMillis
        visit.lastOutcome = outcome
        return when (outcome) {
            // These outcomes still record lastOutcome and restart the timer above, so a later
            // differing outcome can count again.
            ItemOutcome.UNSUPPORTED, ItemOutcome.NOT_RUNNING -> false
            in GameServer.USED, in GameServer.FLAG_MOVES -> true
            ItemOutcome.FULL -> previous != outcome && previous !in GameServer.USED && previous !in GameServer.FLAG_MOVES
            else -> previous != outcome
        }
    }

    /** The guns currently standing in [target] (dwelling or already due). */
    fun inside(target: Target): Set<GunId> = visits.filterValues { it.containsKey(target.key) }.keys

    /** Forget all presence of [gunId]. */
    fun forget(gunId: GunId) {
        visits.remove(gunId)
    }
}
