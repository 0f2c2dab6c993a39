/*
 * Passes every gun-control message from the client to GunControlSink, which sets the blaster's
 * block state and ammo.
 */
package de.fenvizo.game

import de.fenvizo.client.GameClient

/**
 * The server's gun block → blaster.
 */
class GunControlWiring(
    private val client: GameClient,
    private val repository: GameRepository,
) {
    suspend fun run() {
        client.gunControl.collect(GunControlSink(repository))
    }
}
