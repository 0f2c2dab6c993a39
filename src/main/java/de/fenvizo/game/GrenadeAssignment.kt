package de.fenvizo.game

/** A grenade [number] together with its time in milliseconds. */
data class GrenadeAssignment(val number: Int, val timeMillis: Long)
