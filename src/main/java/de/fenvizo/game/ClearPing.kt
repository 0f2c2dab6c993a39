/*
 * Asks the game client to clear a ping.
 */
package de.fenvizo.game

import de.fenvizo.client.GameClient

suspend fun clearPing(client: GameClient) {
    client.clearPing()
}
