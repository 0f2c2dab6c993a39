/*
 * Defines every message the server can send, as one sealed hierarchy that kotlinx.serialization
 * encodes polymorphically. Each subtype's @SerialName string is the class discriminator, so a
 * decoder picks the subtype from that tag rather than from the Kotlin class name. Fields with
 * defaults may be missing from the input and decode to those defaults. Welcome.lastClientSeq and
 * Ack.upToClientSeq both carry client sequence numbers.
 */
package de.fenvizo.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface ServerMessage {

    /**
     * Only gunId has a default, so every other field must be present to decode.
     */
    @Serializable
    @SerialName("welcome")
    data class Welcome(
        val schemaVersion: Int,
        val gameId: String,
        val gunId: GunId? = null,
        val isHost: Boolean,
        val lastClientSeq: Long,
    ) : ServerMessage

    /** Result of redeeming a code. */
    @Serializable
    @SerialName("item_result")
    data class ItemResult(
        val code: String,
        val outcome: ItemOutcome = ItemOutcome.UNKNOWN,
        val amount: Int = 0,
        val retryAtMillis: Long? = null,
        @Serializable(with = LenientLoot::class) val loot: List<Loot> = emptyList(),
        val weapon: Int? = null,
    ) : ServerMessage

    /**
     * Wraps a MapLibrary under its own tag.
     */
    @Serializable
    @SerialName("library")
    data class Library(val library: MapLibrary) : ServerMessage

    /** Lobby/phase state. */
    @Serializable
    @SerialName("lobby")
    data class Lobby(
        val phase: Phase,
        val players: List<PlayerInfo>,
        val profile: GameProfile?,
        val hostName: String? = null,
        val startsInMillis: Long? = null,
        val map: MapInfo? = null,
    ) : ServerMessage

    /**
     * The profile is required here, whereas in Lobby it is nullable.
     */
    @Serializable
    @SerialName("game_started")
    data class GameStarted(
        val profile: GameProfile,
        val startMillis: Long,
        val endMillis: Long,
    ) : ServerMessage

    /** World snapshot. */
    @Serializable
    @SerialName("state")
    data class State(
        val serverTimeMillis: Long,
        val players: List<PlayerState>,
        val teamScores: List<TeamScore> = emptyList(),
        val zone: Zone? = null,
        val strikes: List<Strike> = emptyList(),
        val points: List<ControlPoint> = emptyList(),
        val drops: List<SupplyDrop> = emptyList(),
        val lootTaken: List<String> = emptyList(),
        val assault: AssaultState? = null,
        val flags: List<TeamFlag> = emptyList(),
        val fieldHazard: ZoneHazard? = null,
    ) : ServerMessage

    /**
     * Only reason and scoreboard are required; team scores, winner and stats may be absent.
     */
    @Serializable
    @SerialName("game_ended")
    data class GameEnded(
        val reason: EndReason,
        val scoreboard: List<PlayerState>,
        val teamScores: List<TeamScore> = emptyList(),
        val winnerTeam: TeamId? = null,
        val stats: GameStats? = null,
    ) : ServerMessage

    /**
     * Carries only positions, separate from the full State snapshot.
     */
    @Serializable
    @SerialName("positions")
    data class Positions(val players: List<PlayerPosition>) : ServerMessage

    @Serializable
    @SerialName("pings")
    data class Pings(val pings: List<Ping>) : ServerMessage

    /** Who is speaking right now. */
    @Serializable
    @SerialName("voice")
    data class Voice(val talkers: List<Talker>) : ServerMessage

    /** Weapon state: whether firing is blocked and the remaining rounds. */
    @Serializable
    @SerialName("gun_control")
    data class GunControl(
        val blocked: Boolean,
        val ammo: Int? = null,
    ) : ServerMessage

    /**
     * Carries a single code string.
     */
    @Serializable
    @SerialName("admin_code")
    data class AdminCode(val code: String) : ServerMessage

    /** Whether an admin claim was granted. */
    @Serializable
    @SerialName("admin_claim")
    data class AdminClaim(val granted: Boolean) : ServerMessage

    /**
     * The picture is keyed by ProfileId.
     */
    @Serializable
    @SerialName("avatar_picture")
    data class AvatarPicture(
        val profileId: ProfileId,
        val picture: String,
    ) : ServerMessage

    /**
     * The events list is decoded with LenientGameEvents instead of the default list serializer.
     */
    @Serializable
    @SerialName("events")
    data class Events(
        @Serializable(with = LenientGameEvents::class) val events: List<GameEvent>,
    ) : ServerMessage

    /** Acknowledges client messages up to the given sequence number. */
    @Serializable
    @SerialName("ack")
    data class Ack(val upToClientSeq: Long) : ServerMessage

    /**
     * The reason is required, while detail may be omitted and then decodes to its default.
     */
    @Serializable
    @SerialName("rejected")
    data class Rejected(
        val reason: RejectReason,
        val detail: String = "",
    ) : ServerMessage

}
