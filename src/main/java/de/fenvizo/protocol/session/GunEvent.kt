package de.fenvizo.protocol.session

import de.fenvizo.protocol.IrEvent

/**
 * A closed set of gun events: an IR hit with its data, a trigger press or a reload press.
 */
sealed interface GunEvent {
    data class Hit(val event: IrEvent) : GunEvent

    data object TriggerPressed : GunEvent

    data object ReloadPressed : GunEvent
}
