/*
 * Lists the results a game mode can report as a sealed set of variants, so a when over a
 * ModeEffect can cover every case without an else branch.
 */
package de.fenvizo.shared

sealed interface ModeEffect {
    data object StateChanged : ModeEffect
    /**
     * Holds both the amount dealt and the target's health after this hit.
     */
    data class Damage(
        val target: GunId,
        val by: GunId,
        val amount: Int,
        val healthAfter: Int,
    ) : ModeEffect

    data class Respawn(val gunId: GunId) : ModeEffect
    data class Kill(val target: GunId, val killer: GunId) : ModeEffect
    data class FlagChanged(
        val by: GunId,
        val flag: TeamId,
        val outcome: ItemOutcome,
    ) : ModeEffect

    data class Captured(val by: GunId, val code: PoiCode) : ModeEffect
    data class BlockGun(val gunId: GunId) : ModeEffect
    /**
     * Also carries the ammo count to restore.
     */
    data class UnblockGun(val gunId: GunId, val ammo: Int) : ModeEffect
    data class EndGame(val reason: EndReason) : ModeEffect
}
