/*
 * Turns each blaster event into a report to the server, a change to the repository state, or both.
 * Grenade assignment and running out of reserve also store the current time in the state.
 */
package de.fenvizo.game

import de.fenvizo.client.GameClient
import de.fenvizo.gun.GunGameEvent

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Blaster events → server and game state. */
class GunGameEventSink(
    private val client: GameClient,
    private val repository: GameRepository,
) : FlowCollector<GunGameEvent> {
    override suspend fun emit(value: GunGameEvent) {
        // Hit, GrenadeHit, ShotsFired and Reloaded only report to the server and leave the state
        // unchanged.
        when (value) {
            is GunGameEvent.Hit -> client.reportHit(value.shooterId, value.weaponId, value.sensors)
            is GunGameEvent.GrenadeAssigned -> {
                // The assignment and its time are stored before the server is told, so the state
                // already holds them while the report suspends or if it throws.
                repository.mutableState.update {
                    it.copy(grenadeAssigned = GrenadeAssignment(value.number, System.currentTimeMillis()))
                }
                client.reportGrenadeAssigned(value.number)
            }
            is GunGameEvent.GrenadeHit -> client.reportGrenadeHit(value.number, value.sensors)
            is GunGameEvent.ShotsFired -> client.reportShotsFired(value.count)
            is GunGameEvent.Reloaded -> client.reportReloaded(value.rounds)
            // Voice first, then the timestamp; every occurrence overwrites the previous
            // outOfReserveAtMillis.
            GunGameEvent.OutOfReserve -> {
                repository.voice.outOfReserve()
                repository.mutableState.update { it.copy(outOfReserveAtMillis = System.currentTimeMillis()) }
            }
        }
    }
}
