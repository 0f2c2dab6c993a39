package de.fenvizo.simulator

import de.fenvizo.client.GameClient
import de.fenvizo.shared.ProfileId
import io.ktor.client.HttpClient
import java.lang.System.currentTimeMillis
import kotlin.random.Random
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * A bot that plays the way a player does: it joins the game, hits random other guns and
 * reports every hit, learning its own gun id from the server's
 * [de.fenvizo.shared.ServerMessage.Welcome].
 */
class SimulatedPlayer(
    val name: String,
    scope: CoroutineScope,
    httpClient: HttpClient,
    log: (String) -> Unit = {},
) {

    val client = GameClient(
        profileId = ProfileId("sim-$name"),
        name = name,
        appVersion = "simulator",
        scope = scope,
        httpClient = httpClient,
        log = { log("[$name] $it") },
    )

    /** Total hits reported so far. */
    var hitsReported = 0
        private set

    fun join(url: String) = client.connect(url)

    /** The gun id the server assigned — available as soon as [GameClient.welcome] arrived. */
    suspend fun awaitGunId(): Int =
        (client.welcome.filterNotNull().first().gunId
            ?: error("The bot joined as a player")).value

    /** Hits the [otherGunIds] at random for the given [hitsPerSecond] until [until]. */
    suspend fun play(until: Long, hitsPerSecond: Double, otherGunIds: List<Int>, random: Random = Random) {
        // A hitsPerSecond of 4.0 gives a 250 ms mean; zero or a negative rate makes the mean
        // infinite or negative.
        val meanDelayMillis = 1000.0 / hitsPerSecond
        // The deadline is checked before the delay, so one last hit can land up to 1.5 mean delays
        // after until.
        while (currentTimeMillis() < until) {
            // Random jitter of ±50% around the mean delay.
            delay((random.nextDouble(0.5, 1.5) * meanDelayMillis).toLong())
            // The target comes from otherGunIds.random, which throws on an empty list, so at least
            // one other gun id is needed; the weapon is always 0 and the sensors always 7.
            client.reportHit(otherGunIds.random(random), weaponId = 0, sensors = 7)
            client.reportShotsFired(1)
            // Counts a hit per loop pass, once both reports are queued, not once the server
            // acknowledges them.
            hitsReported++
        }
    }

    /** Suspends until every reported event has been acknowledged by the server, failing after [timeout]. */
    suspend fun awaitAllAcknowledged(timeout: Duration) {
        val deadline = currentTimeMillis() + timeout.inWholeMilliseconds
        while (client.pendingCount() > 0) {
            // The deadline is only checked every 20 ms poll, so failure may come slightly after
            // timeout.
            if (currentTimeMillis() >= deadline) {
                error("$name: ${client.pendingCount()} events not acknowledged")
            }
            delay(20)
        }
    }
}
