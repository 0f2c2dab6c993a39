/*
 * Describes one weapon slot as a config entry. The constructor rejects out-of-range fields, and
 * value() encodes the rest into a fixed nine-byte payload whose tag is the weapon id.
 */
package de.fenvizo.protocol

data class WeaponDefinition(
    val id: Int,
    val triggerMode: TriggerMode,
    val rateOfFire: Int,
    val powerIr1: Int,
    val powerIr2: Int,
    val powerLed1: Int,
    val powerLed2: Int,
    val powerMotor: Int,
    val flashLed1: FlashMode,
    val flashLed2: FlashMode,
    val flashParam1: Int,
    val flashParam2: Int,
) : ConfigEntry {
    init {
        require(id in 0..11) { "Weapon ID must be 0..11: $id" }
        // Each rate and power field must fit 0..255 so that toByte() keeps every bit; 200 becomes
        // the signed byte -56 but still goes out as 0xC8.
        listOf(rateOfFire, powerIr1, powerIr2, powerLed1, powerLed2, powerMotor).forEach { value ->
            require(value in 0..255) { "Value must fit in one byte: $value" }
        }
        // The four-bit limit keeps each parameter within its half of the shared byte.
        require(flashParam1 in 0..15 && flashParam2 in 0..15) { "Flash parameters are 4 bits" }
    }

    /**
     * The tag is the id itself, so the twelve slots use tags 0..11.
     */
    override val tag: Int
        get() = id

    // Flash modes and flash parameters are packed two per byte.
    override fun value(): ByteArray = byteArrayOf(
        triggerMode.code.toByte(),
        rateOfFire.toByte(),
        powerIr1.toByte(),
        powerIr2.toByte(),
        powerLed1.toByte(),
        powerLed2.toByte(),
        powerMotor.toByte(),
        nibbles(flashLed1.code, flashLed2.code),
        nibbles(flashParam1, flashParam2),
    )
}
