package de.fenvizo.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The shared event family of FENVIZO.
 *
 * **Form:** a sealed interface with [gameId], [seq] and [timeMillis]; each variant
 * is serialized polymorphically by its `@SerialName`.
 */
@Serializable
sealed interface GameEvent {
    /** Id of the game the event belongs to. */
    val gameId: String

    /** Sequence number of the event. */
    val seq: Long

    /** Time of the event, in milliseconds. */
    val timeMillis: Long

    /** [gunId] called an airstrike at [latitude]/[longitude]. */
    @Serializable
    @SerialName("airstrike_called")
    data class AirstrikeCalled(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val gunId: GunId,
        val latitude: Double,
        val longitude: Double,
    ) : GameEvent

    // The Damaged and Died event types carry a game id, a sequence number, a timestamp
    // and the gun identifiers involved.
    /**
     * The SerialName strings are the type tags on the wire, so renaming a class is harmless, but
     * changing a string stops earlier events decoding.
     */
    @Serializable
    @SerialName("damaged")
    data class Damaged(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val target: GunId,
        val by: GunId,
        val amount: Int,
        val healthAfter: Int,
    ) : GameEvent

    @Serializable
    @SerialName("died")
    data class Died(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val target: GunId,
        val killer: GunId,
    ) : GameEvent

    /**
     * Sealed, so kotlinx.serialization picks the subclass from the serial-name tag.
     *
     * This name, not the class name, tags the event in serialized form; changing it breaks reading
     * existing data.
     */
    @SerialName("game_started")
    @Serializable
    data class GameStarted(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val profile: GameProfile,
    ) : GameEvent

    @SerialName("game_ended")
    @Serializable
    data class GameEnded(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val reason: EndReason,
    ) : GameEvent

    // A numbered grenade assigned to the gun given as owner.
    @Serializable
    @SerialName("grenade_assigned")
    data class GrenadeAssigned(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val owner: GunId,
        val number: Int,
    ) : GameEvent

    /**
     * Encoded under the type name "grenade_hit"; renaming it breaks decoding of existing events.
     */
    @Serializable
    @SerialName("grenade_hit")
    data class GrenadeHit(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val owner: GunId?,
        val target: GunId,
        val number: Int,
        val sensors: Int,
        val clientTimeMillis: Long,
    ) : GameEvent

    /** A grenade from `gunId` was thrown at `(latitude, longitude)`. */
    @Serializable
    @SerialName("grenade_thrown")
    data class GrenadeThrown(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val gunId: GunId,
        val latitude: Double,
        val longitude: Double,
        /** Whether the grenade's fuse ran out; defaults to false when absent. */
        val fuseRanOut: Boolean = false,
    ) : GameEvent

    /**
     * The serial name "hit" is the wire type tag; renaming it breaks decoding of existing
     * payloads.
     */
    @Serializable
    @SerialName("hit")
    data class Hit(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val shooter: GunId,
        val target: GunId,
        val weaponId: Int,
        val sensors: Int,
        val clientTimeMillis: Long,
    ) : GameEvent

    /**
     * An item was used; [outcome] falls back to UNKNOWN when it is missing from the input.
     *
     * Sealed serialization picks each subtype by its SerialName, like "item_used", stored in the class
     * discriminator field.
     */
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

    /**
     * The SerialName string, not the class name, tags each event when serialized, so renaming the
     * class keeps the wire format.
     */
    @Serializable
    @SerialName("player_joined")
    data class PlayerJoined(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val profileId: ProfileId,
        val name: String,
        val gunId: GunId,
    ) : GameEvent

    @Serializable
    @SerialName("player_left")
    data class PlayerLeft(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val profileId: ProfileId,
        val gunId: GunId,
    ) : GameEvent

    /**
     * Encoded polymorphically; each subclass's SerialName is written as the type tag that selects it
     * when decoding.
     *
     * Renaming this tag breaks decoding of already encoded events.
     */
    @SerialName("reloaded")
    @Serializable
    data class Reloaded(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val gunId: GunId,
        val clientTimeMillis: Long,
        val rounds: Int = 0,
    ) : GameEvent

    @SerialName("respawned")
    @Serializable
    data class Respawned(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val gunId: GunId,
    ) : GameEvent

    /**
     * Sealed, so kotlinx.serialization encodes every subclass polymorphically without module
     * registration.
     *
     * This name is the wire discriminator; renaming it stops already encoded events from decoding.
     */
    @Serializable @SerialName("shots_fired")
    data class ShotsFired(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val gunId: GunId,
        val count: Int,
        /** Client timestamp. */
        val clientTimeMillis: Long,
    ) : GameEvent

    /** Ping/Sonar. */
    @Serializable @SerialName("sonar_pulsed")
    data class SonarPulsed(
        override val gameId: String,
        override val seq: Long,
        override val timeMillis: Long,
        val gunId: GunId,
    ) : GameEvent
}
