/*
 * Describes an IR configuration entry and serialises it under tag 0x11 into three bytes.
 */
package de.fenvizo.protocol

data class IrConfig(
    val txRepeats: Int,
    val randomiseTxTimes: Boolean,
    val rxEnableMask: Int,
    val clipOnCheckInterval: Int,
) : ConfigEntry {
    init {
        // txRepeats shares a byte with the randomise flag through nibbles, so it must fit in four
        // bits.
        require(txRepeats in 0..15) { "TX repeats are 4 bits: $txRepeats" }
        require(rxEnableMask in 0..255 && clipOnCheckInterval in 0..255) { "Values must fit in one byte" }
    }

    override val tag = TAG

    override fun value() = byteArrayOf(
        nibbles(txRepeats, if (randomiseTxTimes) 1 else 0),
        rxEnableMask.toByte(),
        clipOnCheckInterval.toByte(),
    )

    companion object { const val TAG = 0x11 }
}
