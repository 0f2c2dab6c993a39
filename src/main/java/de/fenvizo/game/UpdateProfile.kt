package de.fenvizo.game

import de.fenvizo.shared.GameProfile

import kotlinx.coroutines.launch

/** Übergibt ein bearbeitetes Profil an den Client. */
fun GameRepository.updateProfile(profile: GameProfile) {
    // Read the client now so the launched call goes to this client even if the property is
    // reassigned before the coroutine runs.
    val current = client
    scope.launch { current?.setProfile(profile) }
}
