package de.fenvizo.protocol

/**
 * The gun's trigger-fire mode, as used by the [ShotConfig] override (`cfg/0x10`).
 */
sealed interface TriggerMode {
    val code: Int

    /** One shot per trigger pull. */
    data object Single : TriggerMode { override val code = 0x01 }

    /** Continuous fire while the trigger is held. */
    data object FullAuto : TriggerMode { override val code = 0xFE }

    /**
     * Plasma's code 0x00 matches no Burst length, so decoding by code stays unambiguous.
     */
    data object Plasma : TriggerMode { override val code = 0x00 }

    /** N-round burst per trigger pull. [shots] must be in 2..=253. */
    data class Burst(val shots: Int) : TriggerMode {
        /**
         * Burst lengths stop at 253 so they never reach FullAuto's 0xFE or the 0xFF "no override"
         * value in ShotConfig.
         */
        init { require(shots in 2..253) { "Burst length must be 2..253: $shots" } }
        override val code get() = shots
    }
}
