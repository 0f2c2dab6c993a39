/*
 * Drives one simulated player through a match, ticking once per second on its client's lobby,
 * state and welcome values. Each tick moves a private position inside the field or the zone and
 * reports it. On randomized timers it also reports being hit, shots fired and reloads, tries
 * control point captures in domination or during an assault, and sometimes heals at half health or
 * less. Timers are wall-clock deadlines kept in fields between ticks.
 */
package de.fenvizo.simulator

import de.fenvizo.shared.AssaultState
import de.fenvizo.shared.Circle
import de.fenvizo.shared.GunId
import de.fenvizo.shared.Phase
import de.fenvizo.shared.PlayerState
import de.fenvizo.shared.PoiCode
import de.fenvizo.shared.PoiType
import de.fenvizo.shared.Position
import de.fenvizo.shared.largestCircleIn
import de.fenvizo.shared.metersBetween
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * Makes [bot] walk, shoot, capture points and heal like a player.
 */
class BotBrain(
    private val bot: SimulatedPlayer,
    private val random: Random = Random.Default,
    private val fallback: Circle,
) {
    /**
     * Counts shots since the last reported reload and carries over from tick to tick.
     */
    private var shots = 0
    /**
     * Deadlines in System.currentTimeMillis terms. A zero hit or capture deadline means none has
     * been drawn yet, and the ENDED phase clears both so the next match reschedules. Heal and
     * spawn scan start at zero, so they may act on their first chance.
     */
    private var nextHitMillis = 0L
    private var nextCaptureMillis = 0L
    private var nextHealMillis = 0L
    private var nextSpawnScanMillis = 0L
    /**
     * Stays null until the first walk, which places the bot through start.
     */
    private var position: Position? = null
    /**
     * Radians clockwise from north, because walk feeds cos into latitude and sin into longitude.
     */
    private var heading: Double = random.nextDouble(0.0, 2 * PI)

    /** Runs until the coroutine scope is cancelled. */
    suspend fun play() {
        val client = bot.client
        while (true) {
            delay(STEP_MILLIS)
            // Every continue still waits the full delay first, so a missing lobby, state, gun or
            // own player entry is retried a second later.
            val lobby = client.lobby.value ?: continue
            if (lobby.phase == Phase.ENDED) {
                nextHitMillis = 0L
                nextCaptureMillis = 0L
                continue
            }
            if (lobby.phase != Phase.RUNNING) continue
            val state = client.state.value ?: continue
            val myGun = client.welcome.value?.gunId ?: continue
            val me = state.players.find { it.gunId == myGun } ?: continue

            // Walking and position reports go on while dead. The constructor circle is used when
            // the profile yields no field circle.
            walk(
                field = largestCircleIn(lobby.profile?.field.orEmpty()) ?: fallback,
                zone = state.zone?.at(state.serverTimeMillis),
            )
            position?.let { client.reportPosition(it) }

            val now = System.currentTimeMillis()

            // An assault runs on top of the mode: go for the active point,
            // or scan the own spawn while waiting to respawn.
            state.assault?.let { playAssault(it, me, state.serverTimeMillis, now) }
            if (!me.alive) continue

            // After a reset the first pass only schedules, so no hit is reported at once.
            if (nextHitMillis == 0L) {
                nextHitMillis = now + random.nextLong(HIT_MIN_MILLIS, HIT_MAX_MILLIS)
            }
            if (now >= nextHitMillis) {
                nextHitMillis = now + random.nextLong(HIT_MIN_MILLIS, HIT_MAX_MILLIS)
                // Report being hit by a random opponent.
                opponent(state.players, me)?.let { target ->
                    val directions = 1 shl (random.nextInt(4))
                    client.reportHit(shooterGunId = target.value, weaponId = 0, sensors = directions)
                }
                // Draws 1 to 3 shots. With shots at 29 and 3 fired, the count reaches 32, a reload
                // of 30 is reported and the count drops to 0.
                val fired = random.nextInt(1, 4)
                shots += fired
                client.reportShotsFired(fired)
                if (shots >= CLIP) {
                    client.reportReloaded(CLIP)
                    shots = 0
                }
            }

            if (lobby.profile?.modeId == DOMINATION && now >= nextCaptureMillis) {
                // The first due pass only sets a deadline. This deadline is shared with
                // playAssault.
                if (nextCaptureMillis != 0L) {
                    val point = PoiCode.CONTROL_POINTS
                        .take(lobby.profile?.controlPoints ?: 0)
                        .random(random)
                    client.useItem(PoiCode(PoiType.CONTROL_POINT, point).text)
                }
                nextCaptureMillis = now + random.nextLong(CAPTURE_MIN_MILLIS, CAPTURE_MAX_MILLIS)
            }

            val maxHp = lobby.profile?.health ?: DEFAULT_HEALTH
            // At max 100, health 50 qualifies because 100 <= 100. Each qualifying tick has a 1 in
            // 20 chance, followed by a 90 second pause.
            if (me.health * 2 <= maxHp && now >= nextHealMillis) {
                if (random.nextInt(HEAL_ODDS) == 0) {
                    nextHealMillis = now + HEAL_PAUSE_MILLIS
                    client.useItem(PoiCode(PoiType.HEALING).text)
                }
            }
        }
    }

    /**
     * Dead players scan their own spawn. Living ones try the active point on the shared capture
     * deadline.
     */
    private suspend fun playAssault(
        assault: AssaultState,
        me: PlayerState,
        serverNow: Long,
        now: Long,
    ) {
        val client = bot.client
        if (!me.alive) {
            // A null respawn time counts as not respawned, and the check uses server time.
            val respawned = me.respawnAtMillis?.let { it <= serverNow } == true
            val spawn = assault.spawnOf(me.team)
            if (respawned && spawn != null && now >= nextSpawnScanMillis) {
                nextSpawnScanMillis = now + random.nextLong(SPAWN_MIN_MILLIS, SPAWN_MAX_MILLIS)
                client.useItem(PoiCode(PoiType.CONTROL_POINT, spawn).text)
            }
            return
        }
        val point = assault.active ?: return
        // A player without a team never attacks, so it gets the 1 in 6 defender odds.
        val attacking = me.team != null && me.team == assault.attackers
        val odds = if (attacking) ATTACK_ODDS else DEFEND_ODDS
        if (now < nextCaptureMillis) return
        if (random.nextInt(odds) == 0) {
            client.useItem(PoiCode(PoiType.CONTROL_POINT, point).text)
            // After a capture attempt the bot waits 8 seconds, as if it were standing on the
            // point.
            nextCaptureMillis = now + ON_POINT_MILLIS
        }
    }

    /**
     * Leaves out self, dead players and spectators. Teammates are dropped only when the bot has a
     * team. Returns null if no one is left.
     */
    private fun opponent(players: List<PlayerState>, me: PlayerState): GunId? =
        players
            .filter { it.gunId != me.gunId && it.alive && !it.spectator }
            .filter { me.team == null || it.team != me.team } // your own team isn't a target
            .randomOrNull(random)?.gunId

    /** A step toward the safe zone, or a drift once there. */
    private fun walk(field: Circle, zone: Circle?) {
        val current = position ?: start(field).also { position = it }
        val target = zone ?: field
        val distance = metersBetween(
            current.latitude, current.longitude, target.latitude, target.longitude,
        )
        // Outside 85% of the radius, the bot heads straight for the target centre. Otherwise it
        // wanders, turning up to 0.6 rad each step.
        heading = if (distance > target.radiusMeters * KEEP_INSIDE) {
            atan2(target.longitude - current.longitude, target.latitude - current.latitude)
        } else {
            heading + random.nextDouble(-TURN, TURN)
        }
        val step = random.nextDouble(STEP_MIN_METERS, STEP_MAX_METERS)
        // Flat-earth step: longitude degrees are divided by cos(latitude). A 1 m step due north
        // adds about 0.000009 degrees of latitude.
        val latitude = current.latitude + cos(heading) * step / METERS_PER_DEGREE
        val longitude = current.longitude +
            sin(heading) * step /
            (METERS_PER_DEGREE * cos(Math.toRadians(current.latitude)))
        // Kotlin's % keeps the sign, so -90 becomes 270 on the next line.
        val degrees = Math.toDegrees(heading).toFloat() % 360f
        position = Position(
            latitude = latitude, longitude = longitude,
            accuracyMeters = ACCURACY,
            bearing = if (degrees < 0) degrees + 360f else degrees,
        )
    }

    /**
     * Uses a uniform angle and a uniform distance up to 80% of the radius, so starts cluster
     * toward the centre.
     */
    private fun start(field: Circle): Position {
        val angle = random.nextDouble(0.0, 2 * PI)
        val offset = field.radiusMeters * random.nextDouble(0.0, START_SPREAD)
        return Position(
            latitude = field.latitude + cos(angle) * offset / METERS_PER_DEGREE,
            longitude = field.longitude +
                sin(angle) * offset /
                (METERS_PER_DEGREE * cos(Math.toRadians(field.latitude))),
            accuracyMeters = ACCURACY,
        )
    }

    private companion object {
        const val STEP_MILLIS = 1000L
        const val STEP_MIN_METERS = 0.5
        const val STEP_MAX_METERS = 2.0
        const val TURN = 0.6
        const val START_SPREAD = 0.8
        const val KEEP_INSIDE = 0.85 // head for the centre once this close to the edge
        const val METERS_PER_DEGREE = 111_320.0
        const val ACCURACY = 6f

        const val HIT_MIN_MILLIS = 4_000L
        const val HIT_MAX_MILLIS = 14_000L
        const val CLIP = 30
        const val CAPTURE_MIN_MILLIS = 15_000L
        const val CAPTURE_MAX_MILLIS = 60_000L
        const val HEAL_PAUSE_MILLIS = 90_000L
        const val HEAL_ODDS = 20
        const val DEFAULT_HEALTH = 100
        const val DOMINATION = "dom"
        const val ATTACK_ODDS = 2
        const val DEFEND_ODDS = 6
        const val ON_POINT_MILLIS = 8_000L
        const val SPAWN_MIN_MILLIS = 4_000L
        const val SPAWN_MAX_MILLIS = 15_000L
    }
}
