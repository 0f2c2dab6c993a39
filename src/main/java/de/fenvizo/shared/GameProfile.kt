package de.fenvizo.shared

import kotlinx.serialization.Serializable

/**
 * Host-side game configuration. Times are in seconds.
 */
@Serializable
data class GameProfile(
    val name: String,
    val modeId: String,
    val health: Int = 100,
    val damagePerHit: Int = 25,
    val clipSize: Int = 30,
    val respawnSeconds: Int = 10,
    /** Round length. */
    val durationSeconds: Int = 600,
    /** Kill limit; 0 by default. */
    val killLimit: Int = 0,
    val teams: Int = 2,
    val friendlyFire: Boolean = false,
    val ranked: Boolean = false,
    /** Countdown before the start (0..300 s). */
    val startCountdownSeconds: Int = 0,
    /** Spare clips beyond the loaded one (0..10). */
    val spareClips: Int = 3,
    val weaponChoice: Boolean = false,
    /** HP restored by a medkit; must be positive. */
    val healAmount: Int = 50,
    /** Cooldown after a medkit pickup. */
    val healCooldownSeconds: Int = 90,
    /** Cooldown after an ammo pickup. */
    val ammoCooldownSeconds: Int = 60,
    /** Lives per player (0–99). */
    val lives: Int = 0,
    /** Arms the loot drop with a default streak of 3 when [streakKills] is 0. */
    val airstrikes: Boolean = false,
    /** Kills between loot drops (0 = off, 1–10). */
    val streakKills: Int = 0,
    /** Respawn pool per team (1–100). */
    val tickets: Int = DEFAULT_TICKETS,
    val baseRefill: Boolean = true,
    val supplyDrops: Boolean = false,
    val zoneHazard: ZoneHazard = ZoneHazard.STORM,
    val fieldHazard: Boolean = false,
    val teamVoice: Boolean = true,
    val openVoice: Boolean = true,
    /** Grenade damage % (1..100). */
    val grenadeDamagePercent: Int = DEFAULT_GRENADE_DAMAGE_PERCENT,
    /** Field polygon; empty by default. */
    val field: List<GeoPoint> = emptyList(),
    /** Map markers published with the game. */
    val pois: List<MapPoi> = emptyList(),
    val fieldId: String? = null,
    val fieldName: String? = null,
    val mapId: String? = null,
    val mapName: String? = null,

    val controlPoints: Int = 3,
    val scoreToWin: Int = 500,
    /** Attacking team (0 or 1). */
    val assaultAttackers: Int = 0,
    val captureSeconds: Int = 30,
    val bonusSeconds: Int = 90,
    /** Flag captures to win. */
    val flagCaptures: Int = 3,
    /** Runner health in percent (100–500 %). */
    val runnerHealthPercent: Int = DEFAULT_RUNNER_HEALTH_PERCENT,
    /** Shield maximum in percent (0–95 %). */
    val shieldMaxPercent: Int = DEFAULT_SHIELD_MAX_PERCENT,
    /** Runner speed in km/h (1–20). */
    val runnerSpeedKmh: Int = DEFAULT_RUNNER_SPEED_KMH,
    val respawnStepSeconds: Int = DEFAULT_RESPAWN_STEP_SECONDS,
    /** Head start at the match start (0–300 s). */
    val headStartSeconds: Int = DEFAULT_HEAD_START_SECONDS,

    /** Additional free-form settings. */
    val extra: Map<String, String> = emptyMap(),
) {
    // These checks run on every construction, including kotlinx decoding and copy(), so a profile
    // with one field out of range fails with IllegalArgumentException instead of loading.
    init {
        require(health > 0 && damagePerHit > 0) { "Health and damage must be positive" }
        // 255 is the largest value one unsigned byte holds, which the message ties to the gun's
        // ammo field.
        require(clipSize in 1..255) { "Clip size must fit the gun's ammo byte: $clipSize" }
        require(respawnSeconds >= 0 && durationSeconds > 0) { "Invalid times" }
        require(killLimit >= 0) { "Kill limit must not be negative" }
        // The upper bound is derived from TeamId.RANGE, so changing that range changes how many
        // teams are accepted, while the "2–6" in the message stays fixed.
        require(teams in 2..TeamId.RANGE.last + 1) { "Teams must be 2–6: $teams" }
        require(startCountdownSeconds in 0..MAX_START_COUNTDOWN_SECONDS) { "Countdown must be 0–5 min" }
        // 0 passes this check, and a value of 10 or less is returned unchanged by lootStreak.
        require(streakKills in 0..MAX_STREAK_KILLS) { "Kill streak must be 0–10" }
        require(tickets in MIN_TICKETS..MAX_TICKETS) { "Tickets must be 1–100: $tickets" }
        // Both rules share one message, so a failure here does not say which value was rejected.
        require(spareClips in 0..MAX_SPARE_CLIPS && healAmount > 0) { "Invalid spare clips or heal amount" }
        require(healCooldownSeconds >= 0 && ammoCooldownSeconds >= 0) { "Cooldowns must not be negative" }
        require(lives in 0..MAX_LIVES) { "Lives must be 0–99: $lives" }
        require(controlPoints in 1..MAX_CONTROL_POINTS) { "Control points must be 1–5: $controlPoints" }
        require(scoreToWin > 0) { "Score to win must be positive" }
        // Only teams 0 and 1 are accepted here, even when teams is greater than 2.
        require(assaultAttackers in 0..1) { "Attackers must be team 0 or 1: $assaultAttackers" }
        require(captureSeconds > 0 && bonusSeconds >= 0) { "Invalid capture or bonus time" }
        require(flagCaptures in 1..MAX_FLAG_CAPTURES) { "Captures to win must be 1–20: $flagCaptures" }
        require(grenadeDamagePercent in 1..100) { "Grenade damage must be 1–100 %: $grenadeDamagePercent" }
        // The runner always gets at least base health, since the lower bound is 100 %.
        require(runnerHealthPercent in 100..MAX_RUNNER_HEALTH_PERCENT) { "Runner health must be 100–500 %: $runnerHealthPercent" }
        require(shieldMaxPercent in 0..MAX_SHIELD_PERCENT) { "Shield must be 0–95 %: $shieldMaxPercent" }
        require(runnerSpeedKmh in 1..MAX_RUNNER_SPEED_KMH) { "Runner speed must be 1–20 km/h" }
        require(respawnStepSeconds >= 0) { "The respawn step must not be negative" }
        require(headStartSeconds in 0..MAX_HEAD_START_SECONDS) { "The head start must be 0–300 s: $headStartSeconds" }
    }
    /** The kill streak that carries the loot drop, whichever knob arms it. */
    val lootStreak: Int
        get() = when {
            // An explicit streakKills always wins, so airstrikes only changes the result while
            // streakKills is 0.
            streakKills > 0 -> streakKills
            // With streakKills 0 and airstrikes on, the loot drop arms every 3 kills; with both
            // off, lootStreak is 0.
            airstrikes -> AIRSTRIKE_STREAK
            else -> 0
        }
}
