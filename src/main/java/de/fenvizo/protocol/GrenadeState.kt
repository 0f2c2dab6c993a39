/*
 * Holds two named grenade-state integer constants, ASSIGN and EXPLOSION.
 */
package de.fenvizo.protocol

object GrenadeState {
    const val ASSIGN = 0x0F
    const val EXPLOSION = 0x01
}
