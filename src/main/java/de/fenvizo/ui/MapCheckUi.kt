package de.fenvizo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.fenvizo.R
import de.fenvizo.shared.FieldMap
import de.fenvizo.shared.MapIssue
import de.fenvizo.shared.PoiCode
import de.fenvizo.shared.belongsTo
import de.fenvizo.shared.controlPointsOn
import de.fenvizo.shared.mapIssues
import de.fenvizo.ui.theme.Design
import de.fenvizo.ui.theme.GameColors

/** A map problem as readable, localized text. */
@Composable
fun mapIssueText(issue: MapIssue): String = when (issue) {
    MapIssue.NoMap -> stringResource(R.string.map_issue_no_map)
    is MapIssue.MissingControlPoints ->
        stringResource(R.string.map_issue_control_points, issue.names.joinToString(", "))
    is MapIssue.TooFewControlPoints ->
        stringResource(R.string.map_issue_too_few_points, issue.needed)
    is MapIssue.MissingBases ->
        stringResource(R.string.map_issue_bases, issue.teams.joinToString(", "))
    MapIssue.NoField -> stringResource(R.string.map_issue_no_field)
}

/** The problem list as a block of text — renders nothing when the map is all clear. */
@Composable
fun MapIssues(issues: List<MapIssue>, modifier: Modifier = Modifier) {
    // Returning early keeps an all-clear map from adding an empty column to the layout.
    if (issues.isEmpty()) return
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        issues.forEach { issue ->
            val (prefix, color) = if (issue.blocking) {
                "✗ " to GameColors.hit
            } else {
                "ⓘ " to Design.current.textMuted
            }
            Body(prefix + mapIssueText(issue), size = 14.sp, color = color)
        }
    }
}

/** "A → E" for the first [count] control points, "A" alone for a single one. */
fun controlPointRange(count: Int): String {
    val range = PoiCode.CONTROL_POINTS.take(count)
    // An empty range (count 0 or below) yields an empty string; when count exceeds the known
    // codes, take stops at the last one.
    return if (range.size > 1) "${range.first()} → ${range.last()}" else range.firstOrNull().orEmpty()
}

/**
 * For which modes [map] is fit: ✓ with the points it provides, ✗ with what blocks it.
 */
@Composable
fun MapReadiness(map: FieldMap) {
    // The team count passed to mapIssues for every mode checked below.
    val teams = 2
    val modes = listOf("dom" to R.string.mode_dom, "assault" to R.string.mode_assault, "ctf" to R.string.mode_ctf)
    val fitting = modes.filter { (mode, _) -> map.fits(mode) }
    // No mode fits the map, so nothing is drawn, not even an empty column.
    if (fitting.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
        for ((mode, labelRes) in fitting) {
            val own = map.markers.filter { it.belongsTo(mode) }
            // Only blocking issues turn a line into ✗; non-blocking ones are left out of this
            // summary.
            val blockers = mapIssues(mode, own, map.boundary, teams).filter { it.blocking }
            val provided = if (mode == "ctf") {
                // Only ordinals feed the count; a code that fails to parse or has no base team is
                // skipped, and duplicates collapse in the set.
                val bases = own.mapNotNull { PoiCode.parse(it.code)?.baseTeam?.value }.toSet()
                // Bases count from team 0 up to the first team without one.
                stringResource(R.string.map_ready_bases, (0 until 6).takeWhile { it in bases }.size)
            } else {
                controlPointRange(controlPointsOn(own))
            }
            val mark = if (blockers.isEmpty()) "✓ " else "✗ "
            // A ready mode shows what it provides; a blocked one lists every blocker joined by ";
            // " instead.
            val rest = if (blockers.isEmpty()) provided
            else blockers.map { mapIssueText(it) }.joinToString("; ")
            val color = if (blockers.isEmpty()) Design.current.textMuted else GameColors.hit
            Body("$mark${stringResource(labelRes)}: $rest", size = 13.sp, color = color)
        }
    }
}
