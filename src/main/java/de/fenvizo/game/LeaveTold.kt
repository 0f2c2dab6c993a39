/*
 * Leaves through the client and returns the client's Boolean result unchanged.
 */
package de.fenvizo.game

import de.fenvizo.client.GameClient

suspend fun leaveTold(client: GameClient): Boolean {
    return client.leave()
}
