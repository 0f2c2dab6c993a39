/*
 * Keeps the last gun link, player settings and a profile snapshot in the private SharedPreferences
 * file "gun". Each property reads or writes its keys directly, with no in-memory copy. Every
 * setter goes through the androidx edit extension. Getters return a fixed default when a key is
 * absent. The picture and the profile are stored as strings, and a stored value that no longer
 * decodes reads back as null instead of throwing.
 */
package de.fenvizo.gun

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.fenviZoJson
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * Persists the last gun (address + name) and the player profile.
 */
@Singleton
class GunStore @Inject constructor(@ApplicationContext context: Context) {
    /**
     * As a Hilt singleton, the class gives every injected caller this one preferences handle.
     */
    private val prefs = context.getSharedPreferences("gun", Context.MODE_PRIVATE)

    var lastGun: SavedGun?
        get() {
        // With no stored address there is no saved gun, even if a name key is left over.
        val address = prefs.getString(KEY_ADDRESS, null) ?: return null
        // A missing name falls back to the address, so an address stored alone "X" reads as
        // SavedGun("X", "X").
        return SavedGun(address, prefs.getString(KEY_NAME, null) ?: address)
    }

        set(gun) = prefs.edit {
        // Null removes both keys together, so the getter returns null afterwards.
        if (gun == null) { remove(KEY_ADDRESS); remove(KEY_NAME) }
        else { putString(KEY_ADDRESS, gun.address); putString(KEY_NAME, gun.name) }
    }

    /**
     * Reads 1 until a player id has been stored.
     */
    var playerId: Int
        get() = prefs.getInt(KEY_PLAYER_ID, 1)
        set(id) = prefs.edit { putInt(KEY_PLAYER_ID, id) }

    var backgroundHintDone: Boolean
        get() = prefs.getBoolean(KEY_BACKGROUND_HINT_DONE, false)
        set(done) = prefs.edit { putBoolean(KEY_BACKGROUND_HINT_DONE, done) }

    // Player profile; the id is minted locally on first use.
    val profileId: String get() = prefs.getString(KEY_PROFILE_ID, null) ?: UUID.randomUUID().toString().also {
        // The new UUID is written back, so later reads return the same id instead of minting a
        // fresh one.
        prefs.edit { putString(KEY_PROFILE_ID, it) }
    }
    var playerName: String?
        get() = prefs.getString(KEY_PLAYER_NAME, null)
    /**
     * Putting null removes the key, so playerName then reads null again.
     */
        set(name) = prefs.edit { putString(KEY_PLAYER_NAME, name) }
    /**
     * Reads avatar index 0 until one has been stored.
     */
    var avatar: Int
        get() = prefs.getInt(KEY_AVATAR, 0)
        set(index) = prefs.edit { putInt(KEY_AVATAR, index) }

    /** Optional profile picture, stored as Base64; null = no picture. */
    var picture: ByteArray?
        @OptIn(ExperimentalEncodingApi::class)
        get() =
        prefs.getString(KEY_PICTURE, null)?.let { runCatching { Base64.decode(it) }.getOrNull() }

        /**
         * Round trip: bytes are Base64-encoded here and decoded by the getter, which turns
         * undecodable text into null through runCatching.
         */
        @OptIn(ExperimentalEncodingApi::class)
        set(bytes) = prefs.edit {
        // Null bytes put a null string, which clears the stored picture.
        putString(KEY_PICTURE, bytes?.let { Base64.encode(it) })
    }

    // Last backend address and the last stored profile snapshot.
    var lastServerHost: String?
        get() = prefs.getString(KEY_SERVER_HOST, null)
        set(host) = prefs.edit { putString(KEY_SERVER_HOST, host) }

    /**
     * Stored as JSON through fenviZoJson and the GameProfile serializer, and text that fails to
     * decode reads as null.
     */
    var lastProfile: GameProfile?
        get() =
        prefs.getString(KEY_PROFILE, null)?.let { runCatching { fenviZoJson.decodeFromString(GameProfile.serializer(), it) }.getOrNull() }

        set(profile) = prefs.edit {
        // Null removes the snapshot entirely, so no empty JSON is ever stored.
        if (profile == null) remove(KEY_PROFILE)
        else putString(KEY_PROFILE, fenviZoJson.encodeToString(GameProfile.serializer(), profile))
    }

    /**
     * These strings are the keys in the "gun" file, so renaming one leaves any value already saved
     * under the old name unread.
     */
    private companion object {
        const val KEY_ADDRESS = "address"
        const val KEY_NAME = "name"
        const val KEY_PLAYER_ID = "playerId"
        const val KEY_BACKGROUND_HINT_DONE = "backgroundHintDone"
        const val KEY_PROFILE_ID = "profileId"
        const val KEY_PLAYER_NAME = "playerName"
        const val KEY_AVATAR = "avatar"
        const val KEY_SERVER_HOST = "serverHost"
        const val KEY_PROFILE = "gameProfile"
        const val KEY_PICTURE = "avatar_picture"
    }
}
