/*
 * Maps a model code to Rifle (1) or Pistol (2). fromCode wraps any other code in Unknown, so
 * decoding never fails and the raw code is kept.
 */
package de.fenvizo.protocol

public sealed interface GunModel {
    public val code: Int

    public data object Rifle : GunModel {
        override val code: Int = 0x01
    }

    public data object Pistol : GunModel {
        override val code: Int = 0x02
    }

    public data class Unknown(override val code: Int) : GunModel

    public companion object {
        public fun fromCode(code: Int): GunModel = when (code) {
            Rifle.code -> Rifle
            Pistol.code -> Pistol
            else -> Unknown(code)
        }
    }
}
