/*
 * Wraps a GunState flow so that each collect maps every state to the current blaster kind paired
 * with that state's weapon type.
 */
package de.fenvizo.game

import de.fenvizo.gun.GunState
import de.fenvizo.shared.BlasterKind

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GunStateFlow(
    private val source: Flow<GunState>,
    private val repository: GameRepository,
) : Flow<Pair<BlasterKind, Int>> {
    override suspend fun collect(collector: FlowCollector<Pair<BlasterKind, Int>>) {
        source.collect(GunStateMapper(collector, repository))
    }
}
