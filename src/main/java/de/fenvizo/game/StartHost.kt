package de.fenvizo.game

import de.fenvizo.shared.ProfileId

suspend fun startHost(repository: GameRepository): String {
    // Hosts on fixed port 8765 under the stored profile id; returns the host's string result.
    return with(repository) { host.start(ProfileId(store.profileId), 8765) }
}
