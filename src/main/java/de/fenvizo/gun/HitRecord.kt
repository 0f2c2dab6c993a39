/*
 * Holds one recorded hit as immutable data.
 */
package de.fenvizo.gun

data class HitRecord(val id: Long, val shooterId: Int, val weaponId: Int, val sensors: Int, val timeMillis: Long)
