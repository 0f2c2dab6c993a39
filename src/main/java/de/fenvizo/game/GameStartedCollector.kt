package de.fenvizo.game

import de.fenvizo.shared.ServerMessage

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Game started: takes over the profile and the game times. A new game (the end time changes, or
 * the first start) sets off feedback, announcement and waking the screen, and restarts the weapon;
 * a reconnect in the middle of a game keeps where things stand.
 */
internal class GameStartedCollector(private val repository: GameRepository) :
    FlowCollector<ServerMessage.GameStarted> {

    override suspend fun emit(g: ServerMessage.GameStarted) {
        // A null stored end time also differs, so the first start triggers this too.
        if (repository.mutableState.value.endMillis != g.endMillis) {
            repository.feedback.gameStarted()
            repository.voice.gameStarted()
            repository.screen.wake()
        }
        // Clip size and weapon are applied on every message, including a reconnect.
        repository.gun.setClipSize(g.profile.clipSize)
        repository.gun.setWeaponChoice(g.profile.weaponChoice)
        val wasRunning = repository.mutableState.value.endMillis != null
        val renewGame = !wasRunning || repository.mutableState.value.endMillis != g.endMillis
        // The same end time during a running game counts as a reconnect, so ammo and weapon state
        // stay as they are.
        if (renewGame) {
            repository.gun.startWeapon()
            repository.gun.updateReserve(null)
        }
        repository.mutableState.update { it.withGame(g.profile, g.startMillis, g.endMillis) }
    }
}
