/*
 * Forwards an airstrike request at the given coordinates to the game client.
 */
package de.fenvizo.game

import de.fenvizo.client.GameClient

suspend fun callAirstrike(client: GameClient, latitude: Double, longitude: Double) {
    client.callAirstrike(latitude, longitude)
}
