package de.fenvizo.server

import de.fenvizo.shared.PlayerPosition

/**
 * Ascending by gun id value.
 */
class PlayerPositionGunIdComparator : Comparator<PlayerPosition> { override fun compare(a: PlayerPosition, b: PlayerPosition) = compareValues(a.gunId.value, b.gunId.value) }
