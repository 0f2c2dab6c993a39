package de.fenvizo.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sealed serialization picks each subtype by its SerialName, like "item_used", stored in the class
 * discriminator field.
 */
@Serializable
sealed interface GameEvent {

    /** An item was used; [outcome] falls back to UNKNOWN when it is missing from the input. */
    @Serializable
    @SerialName("item_used")
    data class ItemUsed(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val gunId: GunId,
        val code: String,
        val outcome: ItemOutcome = ItemOutcome.UNKNOWN,
        val amount: Int,
    ) : GameEvent
}
