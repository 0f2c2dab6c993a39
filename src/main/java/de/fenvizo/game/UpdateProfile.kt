package de.fenvizo.game

import de.fenvizo.shared.GameProfile

import kotlinx.coroutines.launch

/** Hands an edited profile to the client. */
fun GameRepository.updateProfile(profile: GameProfile) {
    // Read the client now so the launched call goes to this client even if the property is
    // reassigned before the coroutine runs.
    val current = client
    scope.launch { current?.setProfile(profile) }
}
