package de.fenvizo.shared

import kotlin.math.max

/** Control points the assault mode needs on a map, counted from the first letter upward. */
const val ASSAULT_MIN_CONTROL_POINTS = 2

private fun List<MapPoi>.controlPointNames(): Set<String> =
    mapNotNull { PoiCode.parse(it.code) }
        .filter { it.type == PoiType.CONTROL_POINT }
        .mapNotNull { it.id }
        .toSet()

/** Control points actually on a map, taken in the fixed letter order until the first gap. */
fun controlPointsOn(markers: List<MapPoi>): Int {
    val placed = markers.controlPointNames()
    // Counts only the unbroken run from the first letter, so markers for A and C give 1, not 2.
    return PoiCode.CONTROL_POINTS.takeWhile(placed::contains).size
}

/** Lists what a map still lacks for the given mode. */
fun mapIssues(modeId: String, markers: List<MapPoi>, field: List<GeoPoint>, teams: Int): List<MapIssue> {
    val issues = mutableListOf<MapIssue>()
    when (modeId) {
        // BR needs a field boundary of at least three points.
        BATTLE_ROYALE_MODE_ID -> if (field.size < 3) issues += MapIssue.NoField
        CTF_MODE_ID -> {
            // Without any markers only NoMap is reported, since per-point issues would just repeat
            // it.
            if (markers.isEmpty()) return listOf(MapIssue.NoMap)
            val bases = markers.mapNotNull { PoiCode.parse(it.code)?.baseTeam?.value }.toSet()
            // Team indices are zero-based but reported one-based; with 3 teams and bases 0 and 2,
            // this gives [2].
            val missing = (0 until teams).filter { it !in bases }.map { it + 1 }
            if (missing.isNotEmpty()) issues += MapIssue.MissingBases(missing)
        }
        DOMINATION_MODE_ID, ASSAULT_MODE_ID -> {
            if (markers.isEmpty()) return listOf(MapIssue.NoMap)
            val placed = markers.controlPointNames()
            // Every letter up to the last one placed, and at least the required minimum, must be on the map.
            val onMap = PoiCode.CONTROL_POINTS.indexOfLast(placed::contains) + 1
            val required = if (modeId == ASSAULT_MODE_ID) ASSAULT_MIN_CONTROL_POINTS else 1
            // For assault with only B placed, this checks A and B and reports A missing.
            val missing = PoiCode.CONTROL_POINTS.take(max(onMap, required)).filterNot(placed::contains)
            if (missing.isNotEmpty()) issues += MapIssue.MissingControlPoints(missing)
            // A gap already reported names the exact points to add; the generic count is the fallback.
            if (modeId == ASSAULT_MODE_ID && placed.size < required && missing.isEmpty()) {
                issues += MapIssue.TooFewControlPoints(required)
            }
        }
    }
    return issues
}

/** Map issues of a profile's mode, visible markers, field and team count. */
fun GameProfile.mapIssues(): List<MapIssue> = mapIssues(modeId, visiblePois(), field, teams)

/** A profile is ready when its map has no blocking issues. */
val GameProfile.mapReady: Boolean get() = mapIssues().none(MapIssue::blocking)

/**
 * For modes that use control points, sets the control point count to the number of consecutive control
 * points on the map, kept between one and the number of available letters.
 */
fun GameProfile.withMapControlPoints(): GameProfile =
    if (modeId in CONTROL_POINT_MODE_IDS) {
        // Always at least 1, even when the map has no control points in sequence.
        copy(controlPoints = controlPointsOn(visiblePois()).coerceIn(1, PoiCode.CONTROL_POINTS.size))
    } else {
        this
    }
