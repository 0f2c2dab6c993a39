/*
 * Ties each tactical item to three Android string resource IDs; the properties hold raw Int IDs,
 * so callers must resolve them through resources before display.
 */
package de.fenvizo.ui

import de.fenvizo.R

/**
 * The tactical items, each with its title, code and description string resources.
 */
enum class Tactical(val title: Int, val code: Int, val text: Int) {
    /**
     * Declaration order sets each constant's ordinal and its place in entries, so reordering
     * changes both.
     */
    AIRSTRIKE(R.string.airstrike_item, R.string.tactical_code_airstrike, R.string.tactical_text_airstrike),
    GRENADE(R.string.grenade_item, R.string.tactical_code_grenade, R.string.tactical_text_grenade),
    SONAR(R.string.sonar_item, R.string.tactical_code_sonar, R.string.tactical_text_sonar),
    HAZARD_SHIELD(
        R.string.hazard_shield_item,
        R.string.tactical_code_hazard_shield,
        R.string.tactical_text_hazard_shield,
    ),
    FLAG(R.string.flag_item, R.string.tactical_code_flag, R.string.tactical_text_flag),
    /**
     * SCAN takes its title from hud_scan rather than an _item resource.
     */
    SCAN(R.string.hud_scan, R.string.tactical_code_scan, R.string.tactical_text_scan),
    ;
}
