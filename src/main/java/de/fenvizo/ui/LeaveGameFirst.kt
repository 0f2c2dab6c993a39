package de.fenvizo.ui

/**
 * Callable wrapper so a leave action can be passed where a lambda is expected.
 */
private class LeaveGameFirst(private val viewModel: GameViewModel) : () -> Unit {
    override fun invoke() = viewModel.leave()
}
