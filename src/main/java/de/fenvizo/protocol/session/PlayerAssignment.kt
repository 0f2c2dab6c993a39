package de.fenvizo.protocol.session

/**
 * Pairs a gun id with a weapon type number.
 */
data class PlayerAssignment(
    val gunId: Int,
    val weaponType: Int,
)
