/*
 * Converts between the 20-byte ID characteristic and its fields: firmware version, hardware ID,
 * model, config CRC and bootloader version. Encode writes the multi-byte fields low byte first,
 * keeps only the low 16 bits of each version, and leaves bytes 11 to 13 zero.
 */
package de.fenvizo.protocol

public data class GunIdentity(
    public val firmwareVersion: Int,
    public val hardwareId: HardwareId,
    public val model: GunModel,
    public val configCrc: Long,
    public val bootloaderVersion: Int,
) {
    public fun encode(): ByteArray = ByteArray(SIZE).apply {
        this[0] = firmwareVersion.toByte()
        this[1] = (firmwareVersion ushr 8).toByte()
        // The 16-digit ID is split into two 8-digit words, written at offsets 2 and 6. For
        // example, word 12345678 becomes the bytes 78 56 34 12.
        repeat(2) { word ->
            val value = hardwareId.hex.substring(word * 8, word * 8 + 8).toLong(16)
            repeat(4) { i -> this[word * 4 + 2 + i] = (value ushr i * 8).toInt().toByte() }
        }
        this[10] = model.code.toByte()
        repeat(4) { i -> this[i + 14] = (configCrc ushr i * 8).toInt().toByte() }
        this[18] = bootloaderVersion.toByte()
        this[19] = (bootloaderVersion ushr 8).toByte()
    }

    public companion object {
        public const val SIZE: Int = 20

        /**
         * requireSize checks the array length against SIZE before any field is read.
         */
        public fun decode(bytes: ByteArray): GunIdentity {
            bytes.requireSize(SIZE, "ID characteristic")
            return GunIdentity(
                firmwareVersion = bytes.u16le(0),
                hardwareId = HardwareId(
                    String.format(
                        "%08X%08X",
                        bytes.u32le(2),
                        bytes.u32le(6),
                    ),
                ),
                model = GunModel.fromCode(bytes.u8(10)),
                configCrc = bytes.u32le(14),
                bootloaderVersion = bytes.u16le(18),
            )
        }
    }
}
