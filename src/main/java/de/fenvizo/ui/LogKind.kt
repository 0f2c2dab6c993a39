/*
 * Names the kinds of game log entry. Each constant carries the Android string resource id used as
 * its displayed label, not the text itself.
 */
package de.fenvizo.ui

import de.fenvizo.R

enum class LogKind(val label: Int) {
    HITS(R.string.log_kind_hits),
    ZONE(R.string.log_kind_zone),
    KILLS(R.string.log_kind_kills),
    RESPAWNS(R.string.log_kind_respawns),
    CARDS(R.string.log_kind_cards),
    AIRSTRIKES(R.string.log_kind_airstrikes),
    POINTS(R.string.log_kind_points),
    JOINS(R.string.log_kind_joins),
    LEAVES(R.string.log_kind_leaves),
    GAME(R.string.log_kind_game)
}
