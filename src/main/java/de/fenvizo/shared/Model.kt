package de.fenvizo.shared

/** Current wire/rules format version. */
const val SCHEMA_VERSION = 1

/**
 * Tickets may range from one to a hundred, defaulting to five.
 */
const val MIN_TICKETS = 1
const val MAX_TICKETS = 100
const val DEFAULT_TICKETS = 5
const val MAX_LIVES = 99
const val DEFAULT_RUNNER_SPEED_KMH = 6
const val MAX_RUNNER_SPEED_KMH = 20
const val DEFAULT_HEAD_START_SECONDS = 30
const val MAX_HEAD_START_SECONDS = 300

/**
 * The default shield cap sits below the hard cap of ninety-five percent.
 */
const val DEFAULT_SHIELD_MAX_PERCENT = 75
const val MAX_SHIELD_PERCENT = 95

const val DEFAULT_RESPAWN_STEP_SECONDS = 5

/** Kills required for an airstrike. */
const val AIRSTRIKE_STREAK = 3

/** Cap on kills counted towards a streak. */
const val MAX_STREAK_KILLS = 10

/** Runner health as a percentage of base. */
const val DEFAULT_RUNNER_HEALTH_PERCENT = 200
const val MAX_RUNNER_HEALTH_PERCENT = 500

/** Battle royale needs at least two shooters to be a battle. */
const val BATTLE_ROYALE_MIN_PLAYERS = 2

const val HAND_GRENADE_PRIME_MILLIS = 10_000L
const val HAND_GRENADE_FUSE_MILLIS = 5_000L

/** Hand grenades carried per loadout. */
const val MAX_HAND_GRENADES = 1

/** Simulated throw flight time. */
const val HAND_GRENADE_FLIGHT_MILLIS = 2_000L

const val MAX_START_COUNTDOWN_SECONDS = 300

/** Blast radius around a hand grenade. */
const val HAND_GRENADE_BLAST_METERS = 5.0

/** Range of a thrown hand grenade. */
const val HAND_GRENADE_THROW_METERS = 20.0

const val MAX_FLAG_CAPTURES = 20
const val MAX_CONTROL_POINTS = 5
const val MAX_SPARE_CLIPS = 10

const val BASE_REFILL_COOLDOWN_SECONDS = 30

const val ELIMINATION_MODE_ID = "elim"
const val DOMINATION_MODE_ID = "dom"
const val ASSAULT_MODE_ID = "assault"
const val CTF_MODE_ID = "ctf"
const val BATTLE_ROYALE_MODE_ID = "br"
const val RUNNING_MAN_MODE_ID = "rm"

/** Modes in which control point POIs apply. */
val CONTROL_POINT_MODE_IDS = setOf(DOMINATION_MODE_ID, ASSAULT_MODE_ID)

/** Prefix of admin QR codes. */
const val ADMIN_QR_PREFIX = "FENVIZO:ADMIN:"
const val DEFAULT_GAME_PORT = 8765

/**
 * Team zero is the runners and team one the hunters in running man.
 */
internal val RUNNER_TEAM = TeamId(0)
internal val HUNTER_TEAM = TeamId(1)

/** Control point POIs only belong to control point modes; everything else always belongs. */
fun MapPoi.belongsTo(modeId: String?): Boolean =
    PoiCode.parse(code)?.type != PoiType.CONTROL_POINT || modeId == null || modeId in CONTROL_POINT_MODE_IDS

fun GameProfile.visiblePois(): List<MapPoi> = pois.filter { it.belongsTo(modeId) }

/** Forces the settings that battle royale and running man require. */
fun GameProfile.normalized(): GameProfile = when (modeId) {
    // One life and no respawn, so a hit out stays out.
    BATTLE_ROYALE_MODE_ID -> copy(respawnSeconds = 0, lives = 1)
    // Running man is always runners against hunters, so exactly two teams, and no friendly fire
    // between team members.
    RUNNING_MAN_MODE_ID -> copy(respawnSeconds = 0, teams = 2, friendlyFire = false, lives = 0)
    else -> this
}
