package de.fenvizo.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A message from game client to game server. */
@Serializable
sealed interface ClientMessage {
    /** Greeting that introduces the player to the server. */
    @Serializable
    @SerialName("hello")
    data class Hello(
        val schemaVersion: Int,
        val profileId: ProfileId,
        val name: String,
        val appVersion: String,
        /** Asks for the admin role. */
        val gameMaster: Boolean = false,
        val avatar: Int = 0,
        /** Optional portrait picture. */
        val picture: String? = null,
    ) : ClientMessage

    /** Reports the player's position. */
    @Serializable
    @SerialName("position")
    data class ReportPosition(val position: Position) : ClientMessage

    /** Reports a batch of client events. */
    @Serializable
    @SerialName("report")
    data class Report(val events: List<ClientEvent>) : ClientMessage

    /** Turns talking on or off; [all] addresses everyone. */
    @Serializable
    @SerialName("talk")
    data class Talk(val on: Boolean, val all: Boolean = false) : ClientMessage

    /** Select a weapon; [kind] may be null. */
    @Serializable
    @SerialName("set_weapon")
    data class SetWeapon(val kind: BlasterKind?, val weapon: Int) : ClientMessage

    /** Use a shop item. */
    @Serializable
    @SerialName("use_item")
    data class UseItem(val code: String) : ClientMessage

    /** Activate the grenade. */
    @Serializable
    @SerialName("use_grenade")
    data object UseGrenade : ClientMessage

    /** Throw a held grenade towards a coordinate. */
    @Serializable
    @SerialName("throw_grenade")
    data class ThrowGrenade(val latitude: Double, val longitude: Double) : ClientMessage

    /** Fire a held sonar. */
    @Serializable
    @SerialName("use_sonar")
    data object UseSonar : ClientMessage

    /** Call an airstrike on a coordinate. */
    @Serializable
    @SerialName("call_airstrike")
    data class CallAirstrike(val latitude: Double, val longitude: Double) : ClientMessage

    /** Raise a hazard shield. */
    @Serializable
    @SerialName("use_hazard_shield")
    data object UseHazardShield : ClientMessage

    /** Pick the avatar. */
    @Serializable
    @SerialName("set_avatar")
    data class SetAvatar(val avatar: Int) : ClientMessage

    /** Replace the avatar with [picture]. */
    @Serializable
    @SerialName("set_avatar_picture")
    data class SetAvatarPicture(val picture: String) : ClientMessage

    /** Claim the admin role with an admin code. */
    @Serializable
    @SerialName("claim_admin")
    data class ClaimAdmin(val code: String) : ClientMessage

    /** Issue a fresh admin code. */
    @Serializable
    @SerialName("new_admin_code")
    data object NewAdminCode : ClientMessage

    /** Remove [player] from the admin role. */
    @Serializable
    @SerialName("remove_admin")
    data class RemoveAdmin(val player: ProfileId) : ClientMessage

    /** Open the lobby. */
    @Serializable
    @SerialName("open_lobby")
    data object OpenLobby : ClientMessage

    /** Put [player] onto team [team]. */
    @Serializable
    @SerialName("set_team")
    data class SetTeam(val player: ProfileId, val team: TeamId) : ClientMessage

    /** Sync the map library. */
    @Serializable
    @SerialName("sync_library")
    data class SyncLibrary(val library: MapLibrary) : ClientMessage

    /** Set the game profile. */
    @Serializable
    @SerialName("set_profile")
    data class SetProfile(val profile: GameProfile) : ClientMessage

    /** Start the game with [profile]. */
    @Serializable
    @SerialName("start_game")
    data class StartGame(val profile: GameProfile) : ClientMessage

    /** Set a ping marker at this coordinate. */
    @Serializable
    @SerialName("set_ping")
    data class SetPing(val latitude: Double, val longitude: Double) : ClientMessage

    /** Clear the current ping marker. */
    @Serializable
    @SerialName("clear_ping")
    data object ClearPing : ClientMessage

    /** Remove [player] from the game. */
    @Serializable
    @SerialName("kick_player")
    data class KickPlayer(val player: ProfileId) : ClientMessage

    /** Leave the game. */
    @Serializable
    @SerialName("leave")
    data object Leave : ClientMessage

    /** End the running game. */
    @Serializable
    @SerialName("end_game")
    data object EndGame : ClientMessage
}
