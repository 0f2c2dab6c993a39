package de.fenvizo.game

/**
 * A FenviZo game discovered on the local network, waiting to be joined.
 */
data class FoundGame(
    val serviceName: String,
    val hostName: String,
    val address: String,
    val port: Int,
)
