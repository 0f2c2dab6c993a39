package de.fenvizo.settings

import de.fenvizo.R
import de.fenvizo.shared.Loot
import de.fenvizo.shared.Weapon
import de.fenvizo.ui.weaponNameRes

/** String resource naming a loot item; a weapon drop names the weapon when it is known. */
fun lootName(loot: Loot, weapon: Weapon?): Int = when (loot) {
    Loot.HEALTH -> R.string.loot_health
    Loot.AMMO -> R.string.loot_ammo
    // Without a known weapon, a weapon drop is named generically.
    Loot.WEAPON -> weapon?.let { weaponNameRes(it) } ?: R.string.loot_weapon
    Loot.SONAR -> R.string.loot_sonar
    Loot.AIRSTRIKE -> R.string.loot_airstrike
    Loot.GRENADE -> R.string.loot_grenade
    Loot.HAZARD_SHIELD -> R.string.loot_hazard_shield
}

/** Spoken team names, by index. */
internal val TEAM_NAMES = listOf(
    R.string.team_0, R.string.team_1, R.string.team_2,
    R.string.team_3, R.string.team_4, R.string.team_5,
)
