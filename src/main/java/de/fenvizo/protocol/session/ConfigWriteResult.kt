/*
 * Counts the config entries written out of the total, with optional CRCs from before and after.
 */
package de.fenvizo.protocol.session

data class ConfigWriteResult(
    val written: Int,
    val total: Int,
    val crcBefore: Long?,
    val crcAfter: Long?,
) {
    /**
     * This is true only when the two counts match, so zero of zero also counts as complete.
     */
    val complete: Boolean
        get() = written == total
}
