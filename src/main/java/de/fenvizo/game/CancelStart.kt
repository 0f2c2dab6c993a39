/*
 * Cancels a pending start with the same client call that endGame makes.
 */
package de.fenvizo.game

import de.fenvizo.client.GameClient

suspend fun cancelStart(client: GameClient) {
    client.endGame()
}
