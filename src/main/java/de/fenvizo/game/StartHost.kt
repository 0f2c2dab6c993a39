package de.fenvizo.game

import de.fenvizo.shared.DEFAULT_GAME_PORT
import de.fenvizo.shared.ProfileId

suspend fun startHost(repository: GameRepository): String {
    // Hosts on the fixed port 8765 under the stored profile id; returns the id of the game it started.
    return with(repository) { host.start(ProfileId(store.profileId), DEFAULT_GAME_PORT) }
}
