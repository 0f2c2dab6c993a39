package de.fenvizo.shared

/** Weapon range expressed in gameplay classes, not raw meters. */
enum class WeaponRange { SHORT, MEDIUM, LONG }
