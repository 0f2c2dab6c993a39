package de.fenvizo.game

import kotlinx.coroutines.launch

/** Uses the hazard shield. */
fun GameRepository.useHazardShield() {
    // Read the client now so the launched call goes to this client even if the property is
    // reassigned before the coroutine runs.
    val current = client
    scope.launch { current?.useHazardShield() }
}
