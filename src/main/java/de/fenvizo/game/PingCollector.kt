package de.fenvizo.game

import de.fenvizo.shared.GunId
import de.fenvizo.shared.Ping
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Map pings → UI state; a ping not heard before from someone else sounds once. */
class PingCollector(
    private val repository: GameRepository,
    /** The ping time last heard from each gun. */
    private val heardPings: MutableMap<GunId, Long>,
) : FlowCollector<List<Ping>> {
    override suspend fun emit(value: List<Ping>) {
        val me = repository.mutableState.value.gunId
        // Worked out before heardPings changes: own pings never sound, and a gun's ping with an
        // unchanged time is no new ping.
        val fresh = value.filter { it.gunId != me && heardPings[it.gunId] != it.timeMillis }
        // Every gun is recorded, including this one.
        value.forEach { heardPings[it.gunId] = it.timeMillis }
        // One sound per batch, however many pings are new.
        if (fresh.isNotEmpty()) repository.feedback.ping()
        repository.mutableState.update { it.copy(pings = value) }
    }
}
