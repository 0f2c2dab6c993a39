package de.fenvizo.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Stops discovery when the owning composition leaves, so scanning never outlives the screen.
 */
private class DiscoveryStopper(private val viewModel: GameViewModel) : DisposableEffectResult {
    override fun dispose() = viewModel.stopDiscovery()
}
