/*
 * Ends the game through the client; cancelStart and endGameRemotely make this same call.
 */
package de.fenvizo.game

import de.fenvizo.client.GameClient

suspend fun endGame(client: GameClient) {
    client.endGame()
}
