/*
 * Pairs each GunState's weapon type with the repository's current blaster kind and emits that pair
 * downstream.
 */
package de.fenvizo.game

import de.fenvizo.gun.GunState
import de.fenvizo.shared.BlasterKind

import kotlinx.coroutines.flow.FlowCollector

/** GunState → (blaster kind, weapon type) for the server. */
class GunStateMapper(
    private val downstream: FlowCollector<Pair<BlasterKind, Int>>,
    private val repository: GameRepository,
) : FlowCollector<GunState> {
    override suspend fun emit(state: GunState) {
        // The kind is read once per incoming state, so a change of kind on its own emits nothing.
        downstream.emit(repository.gun.kind to state.weaponType)
    }
}
