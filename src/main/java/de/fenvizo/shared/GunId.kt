package de.fenvizo.shared

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Gun identifier; the value must lie in [RANGE].
 */
@JvmInline
@Serializable
public value class GunId(val value: Int) {
    init {
        // Throws IllegalArgumentException for zero, negatives and values above 63.
        require(value in RANGE) { "GunID must be in $RANGE: $value" }
    }
    public companion object {
        public val RANGE: IntRange = 1..63
    }
}
