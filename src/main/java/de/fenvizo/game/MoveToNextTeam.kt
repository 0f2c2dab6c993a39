/*
 * Puts a player on the team numbered next; the caller picks that number and it is sent unchecked.
 */
package de.fenvizo.game

import de.fenvizo.client.GameClient
import de.fenvizo.shared.PlayerInfo

suspend fun moveToNextTeam(client: GameClient, player: PlayerInfo, next: Int) {
    client.setTeam(player.profileId, next)
}
