package de.fenvizo.shared

import kotlinx.serialization.Serializable

/**
 * Immutable snapshot serialized with kotlinx.serialization; every field after health defaults, so
 * encoded data that omits a field decodes to its default, and changing a default or renaming a
 * property alters how stored or received states read back. Update by copy(), keeping alive,
 * respawnAtMillis and outAtMillis consistent.
 */
@Serializable
data class PlayerState(
    val gunId: GunId,
    val health: Int,
    val alive: Boolean,
    /** Epoch millis when this player respawns; null when no respawn is pending. */
    val respawnAtMillis: Long? = null,
    val kills: Int = 0,
    val deaths: Int = 0,
    /** Team assignment; null = no team. */
    val team: TeamId? = null,
    val reserve: Int? = null,
    val lives: Int? = null,
    val eliminated: Boolean = false,
    val spectator: Boolean = false,
    /** Epoch millis this player went out; null while not out. */
    val outAtMillis: Long? = null,
    val airstrikes: Int = 0,
    val sonars: Int = 0,
    val grenades: Int = 0,
    val grenadePrimedUntilMillis: Long? = null,
    val grenadeFuseUntilMillis: Long? = null,
    val weapon: Int? = null,
    val weapons: List<Int> = emptyList(),
    val streakLoot: List<Loot> = emptyList(),
    val streakWeapon: Int? = null,
    val streakLootAtMillis: Long? = null,
    val hazardShields: Int = 0,
    /** Epoch millis until which this player is shielded; null = no shield. */
    val shieldedUntilMillis: Long? = null,
    val respawnAtBase: Boolean = false,
    val shieldPercent: Int = 0,
    /** Epoch millis until which this player is locked; null = no lockout. */
    val lockedUntilMillis: Long? = null,
)
