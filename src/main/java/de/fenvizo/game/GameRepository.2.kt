package de.fenvizo.game

import de.fenvizo.client.GameClient
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.PlayerInfo
import de.fenvizo.shared.PoiCode
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

class GameRepository {

    private val mutableState = MutableStateFlow(GameUiState())

    private suspend fun newAdminCode(client: GameClient) = client.newAdminCode()

    private suspend fun onCountdown(startsAt: Long) {
        // One tick per second for the last three seconds before the start.
        for (n in 3 downTo 1) {
            // Example: startsAt 10000 with the clock at 6500 gives waits of 500 ms, then 1000 ms
            // and 1000 ms for ticks 3, 2 and 1.
            val fireAt = startsAt - n * 1000L - System.currentTimeMillis()
            if (fireAt < 0) continue // too late to catch this beat
            delay(fireAt)
            feedback.countdownTick()
            voice.countdown(n)
        }
    }

    private suspend fun onMyStateChanged(respawnAt: Long) {
        // Respawn countdown (3, 2, 1) on server time, shifted to the local clock;
        // only sounds while the player is still dead.
        for (n in 3 downTo 1) {
            val serverFireAt = respawnAt - n * 1000L
            // Server time minus the offset gives local time, so the offset counts how far the
            // server clock runs ahead.
            val localFireAt = serverFireAt - mutableState.value.serverOffsetMillis
            // Unlike onCountdown, a past fire time is not skipped here; delay returns at once for
            // a zero or negative wait, so late ticks sound back to back.
            delay(localFireAt - System.currentTimeMillis())
            // Checked after each wait, so a player who respawns early silences the remaining
            // ticks; a null player stays silent too.
            if (mutableState.value.me?.alive == false) {
                feedback.countdownTick()
                voice.countdown(n)
            }
        }
    }

    private suspend fun onScanned(client: GameClient, code: PoiCode) = client.useItem(code.text)

    private suspend fun openLobby(client: GameClient) = client.openLobby()

    private suspend fun removeAdmin(client: GameClient, player: PlayerInfo) {
        client.removeAdmin(player.profileId)
    }

    private suspend fun setAvatar(client: GameClient, avatar: Int) = client.setAvatar(avatar)

    private suspend fun setPicture(client: GameClient, picture: ByteArray) = client.setPicture(picture)

    private suspend fun setPing(client: GameClient, lat: Double, lng: Double) = client.setPing(lat, lng)

    private suspend fun startGame(client: GameClient, profile: GameProfile) = client.startGame(profile)

    private suspend fun talk(client: GameClient, on: Boolean, shout: Boolean) = client.talk(on, shout)
}
