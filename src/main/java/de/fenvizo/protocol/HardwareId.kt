package de.fenvizo.protocol

/** A gun's hardware ID: exactly 16 uppercase hex digits. */
@JvmInline
public value class HardwareId(public val hex: String) {
    init {
        // Throws IllegalArgumentException for lower-case digits, so callers uppercase before
        // constructing.
        require(hex.length == 16 && hex.all { it in HEX_DIGITS }) {
            "Invalid hardware ID: $hex"
        }
    }

    override fun toString(): String = hex

    private companion object {
        const val HEX_DIGITS = "0123456789ABCDEF"
    }
}
