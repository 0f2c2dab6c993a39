package de.fenvizo.game

import de.fenvizo.shared.ServerMessage

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Spiel gestartet: übernimmt Profil und Spielzeiten. Ein neues Spiel (End-Zeit wechselt, oder
 * erster Start) löst Feedback, Ansage und Bildschirm-Wecken aus und startet die Waffe neu; ein
 * Reconnect mitten im Spiel behält den Stand.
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
