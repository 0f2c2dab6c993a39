package de.fenvizo.game

import kotlinx.coroutines.launch

/** Uses a hand grenade. */
fun GameRepository.useGrenade() {
    // Read the client now so the launched call goes to this client even if the property is
    // reassigned before the coroutine runs.
    val current = client
    scope.launch { current?.useGrenade() }
}
