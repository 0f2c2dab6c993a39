package de.fenvizo.shared

import kotlinx.serialization.Serializable

/** Profile identifier; blank values are rejected. */
@Serializable
@JvmInline
public value class ProfileId(
    public val value: String,
) {
    /**
     * Throws IllegalArgumentException for empty or whitespace-only values.
     */
    init {
        require(value.isNotBlank()) { "Profile ID must not be blank" }
    }
}
