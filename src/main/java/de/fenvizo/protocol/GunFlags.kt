/*
 * Two flag constants, each a distinct single bit.
 */
package de.fenvizo.protocol

object GunFlags {
    const val RELOAD_MODE = 0x01
    const val CLIP_ON_SENSOR_DISCONNECTED = 0x02
}
