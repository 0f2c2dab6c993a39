package de.fenvizo.shared

/**
 * A problem found with a map. Issues are [blocking] unless a type says otherwise.
 */
sealed interface MapIssue {
    /**
     * Defaults to true, so a new issue type blocks unless it overrides this.
     */
    val blocking: Boolean get() = true

    data class MissingControlPoints(val names: List<String>) : MapIssue
    data class TooFewControlPoints(val needed: Int) : MapIssue
    data class MissingBases(val teams: List<Int>) : MapIssue

    /**
     * The only non-blocking issue; a map without a field is still usable, so this is reported
     * without stopping anything.
     */
    data object NoField : MapIssue {
        override val blocking: Boolean get() = false
    }

    data object NoMap : MapIssue
}
