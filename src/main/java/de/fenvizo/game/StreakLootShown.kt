package de.fenvizo.game

import de.fenvizo.shared.Loot
import de.fenvizo.shared.Weapon

/** Loot earned by a streak of [kills], shown from [atMillis] on. */
data class StreakLootShown(val loot: List<Loot>, val weapon: Weapon?, val atMillis: Long, val kills: Int)
