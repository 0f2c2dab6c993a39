package de.fenvizo.server

import de.fenvizo.shared.Ping

/**
 * Ascending by gun id value.
 */
class PingGunIdComparator : Comparator<Ping> { override fun compare(a: Ping, b: Ping) = compareValues(a.gunId.value, b.gunId.value) }
