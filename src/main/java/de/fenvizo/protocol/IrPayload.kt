/*
 * Packs and unpacks 16-bit IR payloads. shot and grenade build a raw value and route it back
 * through decode, so both paths share one bit layout: shooter or grenade id in bits 10–15, weapon
 * id in bits 6–9, then type-specific low bits.
 */
package de.fenvizo.protocol

sealed interface IrPayload {
    val raw: Int

    data class Shot(
        override val raw: Int,
        val shooterId: Int,
        val weaponId: Int,
        val roundsField: Int,
        val shotCounter: Int,
    ) : IrPayload {
        /**
         * Example: roundsField 2 gives (2 + 1) * 4 = 12 rounds.
         */
        val plasmaRounds: Int get() = (roundsField + 1) * 4
    }

    data class Grenade(
        override val raw: Int,
        val grenadeId: Int,
        val random: Int,
        val state: Int,
    ) : IrPayload {
        val number: Int get() = random
        val isInstant: Boolean get() = number == INSTANT_GRENADE_NUMBER
    }

    companion object {
        const val FIRST_GRENADE_WEAPON_ID = 12
        const val DEFAULT_GRENADE_ID = 50
        const val INSTANT_GRENADE_NUMBER = 0

        fun shot(shooterId: Int, weaponId: Int, shotCounter: Int, roundsField: Int = 0): Shot {
            require(shooterId in 0..63 && weaponId in 0..<FIRST_GRENADE_WEAPON_ID) {
                "Invalid shooter $shooterId or weapon $weaponId"
            }
            val raw = (shooterId shl 10) or
                (weaponId shl 6) or
                ((roundsField and 0x7) shl 3) or
                (shotCounter and 0x7)
            return decode(raw) as Shot
        }

        fun grenade(
            number: Int,
            state: Int,
            grenadeId: Int = DEFAULT_GRENADE_ID,
        ): Grenade {
            require(number in 0..15 && state in 0..15 && grenadeId in 0..63) { "Invalid grenade packet" }
            // 0x300 sets bits 8–9, making the weapon field at least 12 so decode yields a Grenade;
            // example: number 5, state 2, id 50 gives 51200 | 768 | 80 | 2 = 52050, weapon field
            // 13.
            val raw = (grenadeId shl 10) or 0x300 or (number shl 4) or state
            return decode(raw) as Grenade
        }

        fun decode(raw: Int): IrPayload {
            require(raw in 0..0xffff) { "IR payload must be 16 bits: $raw" }
            val weaponId = (raw ushr 6) and 0xf
            // Weapon ids below 12 decode as shots, and 12 to 15 decode as grenades.
            return if (weaponId >= FIRST_GRENADE_WEAPON_ID) {
                Grenade(raw, raw ushr 10, (raw ushr 4) and 0xf, raw and 0xf)
            } else {
                Shot(raw, raw ushr 10, weaponId, (raw ushr 3) and 0x7, raw and 0x7)
            }
        }
    }
}
