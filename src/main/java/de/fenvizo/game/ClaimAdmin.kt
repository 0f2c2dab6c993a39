/*
 * Claims admin rights on the game client with a numeric code.
 */
package de.fenvizo.game

import de.fenvizo.client.GameClient

suspend fun claimAdmin(client: GameClient, code: String) {
    // Any non-digit character is dropped first, so "12-34" is sent as "1234".
    client.claimAdmin(code.filter { ch -> ch.isDigit() })
}
