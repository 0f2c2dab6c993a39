/*
 * Defines a closed set of game events with immutable payloads, so a when over GunGameEvent can be
 * exhaustive without an else branch.
 */
package de.fenvizo.gun

sealed interface GunGameEvent {
    data class ShotsFired(val count: Int) : GunGameEvent
    data class Hit(val shooterId: Int, val weaponId: Int, val sensors: Int) : GunGameEvent
    /**
     * Carries no data, so one shared instance serves every occurrence.
     */
    data object OutOfReserve : GunGameEvent
    data class Reloaded(val rounds: Int) : GunGameEvent
    data class GrenadeAssigned(val number: Int) : GunGameEvent
    data class GrenadeHit(val number: Int, val sensors: Int) : GunGameEvent
}
