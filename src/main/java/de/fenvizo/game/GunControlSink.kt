package de.fenvizo.game

import de.fenvizo.shared.ServerMessage

import kotlinx.coroutines.flow.FlowCollector

/** The server's gun block → blaster (block and ammo). */
class GunControlSink(private val repository: GameRepository) : FlowCollector<ServerMessage.GunControl> {
    /**
     * Blocking and ammo are passed together in one call, taken unchanged from the server message.
     */
    override suspend fun emit(value: ServerMessage.GunControl) {
        repository.gun.setBlocked(value.blocked, value.ammo)
    }
}
