package de.fenvizo.game

import de.fenvizo.client.GameClient
import de.fenvizo.shared.BlasterKind

import kotlinx.coroutines.flow.FlowCollector

/**
 * GunStateFlow result → server: the blaster kind together with the weapon type.
 */
class BlasterWeaponSink(private val client: GameClient) : FlowCollector<Pair<BlasterKind, Int>> {
    /**
     * Forwards every pair as it arrives; repeated identical pairs are sent again, nothing is
     * filtered.
     */
    override suspend fun emit(value: Pair<BlasterKind, Int>) {
        val (kind, weaponType) = value
        client.setWeapon(kind, weaponType)
    }
}
