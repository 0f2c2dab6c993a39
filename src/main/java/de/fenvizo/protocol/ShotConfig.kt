/*
 * Packs three feature toggles and an optional trigger-mode override into the two-byte value of
 * configuration entry 0x10.
 */
package de.fenvizo.protocol

/** Feature toggles plus the trigger-mode override. Tag 0x10. */
data class ShotConfig(
    val autoRecoil: Boolean,
    val autoFlashOnShooting: Boolean,
    val autoFlashOnBeingShot: Boolean,
    val triggerModeOverride: TriggerMode?,
) : ConfigEntry {

    override val tag: Int = TAG

    override fun value(): ByteArray {
        val flags =
            (if (autoRecoil) 0x01 else 0) or
                (if (autoFlashOnShooting) 0x02 else 0) or
                (if (autoFlashOnBeingShot) 0x04 else 0)
        // A missing override is written as 0xFF, which no TriggerMode code uses, since Burst stops
        // at 253 and FullAuto is 0xFE.
        return byteArrayOf(
            nibbles(flags, 0x0),
            (triggerModeOverride?.code ?: 0xFF).toByte(),
        )
    }

    companion object {
        const val TAG = 0x10
    }
}
