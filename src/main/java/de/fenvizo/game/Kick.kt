/*
 * Asks the client to kick a player, who is named only by its profile id.
 */
package de.fenvizo.game

import de.fenvizo.client.GameClient
import de.fenvizo.shared.PlayerInfo

suspend fun kick(client: GameClient, player: PlayerInfo) {
    client.kick(player.profileId)
}
