package de.fenvizo.game

import kotlinx.coroutines.launch

/** Throws a hand grenade at `latitude`/`longitude`. */
internal fun GameRepository.throwGrenade(latitude: Double, longitude: Double) {
    // Read the client now so the launched call goes to this client even if the property is
    // reassigned before the coroutine runs.
    val current = client
    scope.launch { current?.throwGrenade(latitude, longitude) }
}
