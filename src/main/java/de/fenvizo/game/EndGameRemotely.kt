/*
 * Ends the game with the same client call that endGame uses.
 */
package de.fenvizo.game

import de.fenvizo.client.GameClient

suspend fun endGameRemotely(client: GameClient) {
    client.endGame()
}
