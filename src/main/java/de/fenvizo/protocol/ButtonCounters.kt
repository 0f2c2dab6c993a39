package de.fenvizo.protocol

/**
 * Per-button counters reported by the gun. Comparing consecutive values detects a press.
 */
data class ButtonCounters(
    val trigger: Int,
    val reload: Int,
    val walkieTalkie: Int,
    val reset: Int,
    val power: Int,
    val recoil: Int,
)
