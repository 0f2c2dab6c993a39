/*
 * Turns an advertised device name into either a game-mode gun with its full hardware ID or a
 * bootloader-mode gun with its model and ID prefix. Any other name, or null, gives null.
 */
package de.fenvizo.protocol

public sealed interface GunAdvertisement {
    public data class Game(
        public val hardwareId: HardwareId,
    ) : GunAdvertisement

    public data class Bootloader(
        public val model: GunModel,
        public val hardwareIdPrefix: String,
    ) : GunAdvertisement

    public companion object {
        private val GAME_NAME = Regex("SRG1_([0-9A-Fa-f]{16})")
        private val BOOTLOADER_NAME = Regex("SRB([12])_([0-9A-Fa-f]{6})")

        public fun parse(name: String?): GunAdvertisement? {
            if (name == null) return null

            // matchEntire rejects names with extra characters. The hex is uppercased because
            // HardwareId accepts only uppercase digits.
            GAME_NAME.matchEntire(name)?.let { match ->
                return Game(HardwareId(match.groupValues[1].uppercase()))
            }

            // Group 1 can only be 1 or 2, which fromCode maps to Rifle or Pistol.
            BOOTLOADER_NAME.matchEntire(name)?.let { match ->
                return Bootloader(
                    model = GunModel.fromCode(match.groupValues[1].toInt()),
                    hardwareIdPrefix = match.groupValues[2].uppercase(),
                )
            }

            return null
        }
    }
}
