package de.fenvizo.shared

import kotlinx.serialization.Serializable

/** Kinds of loot. */
@Serializable
enum class Loot { HEALTH, AMMO, WEAPON, SONAR, AIRSTRIKE, HAZARD_SHIELD, GRENADE }
