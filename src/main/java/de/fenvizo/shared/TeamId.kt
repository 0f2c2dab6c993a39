package de.fenvizo.shared

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Team identifier, zero-based; the value must lie in [RANGE] (team 0 prints as "BASE:1").
 */
@JvmInline
@Serializable
public value class TeamId(val value: Int) {
    init {
        // Any value outside 0..5 throws IllegalArgumentException at construction.
        require(value in RANGE) { "TeamID must be in $RANGE: $value" }
    }
    public companion object {
        public val RANGE: IntRange = 0..5
    }
}
