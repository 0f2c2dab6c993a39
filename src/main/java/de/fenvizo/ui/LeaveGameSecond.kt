package de.fenvizo.ui

/**
 * Same behavior as LeaveGameFirst; each calls viewModel.leave() on invocation.
 */
private class LeaveGameSecond(private val viewModel: GameViewModel) : () -> Unit {
    override fun invoke() = viewModel.leave()
}
