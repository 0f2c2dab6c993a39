/*
 * Runs two SimulatedPlayers, each driven by a BotBrain, against a TestHost server while a
 * game-master GameClient starts the match and reads the end stats. The order matters: the bots
 * join and report their gun ids, then the master connects and waits for its welcome, then the
 * brains launch and the game starts. Every coroutine runs in one SupervisorJob scope, which @After
 * cancels before it closes the host.
 */
package de.fenvizo.simulator

import de.fenvizo.client.GameClient
import de.fenvizo.server.TestHost
import de.fenvizo.shared.Circle
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.ProfileId
import kotlin.random.Random
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test

/** Two bots play a timed free-for-all on the real server, watched by a game master. */
class BotsTest {
    private val host = TestHost()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After
    fun stop() {
        scope.cancel()
        host.close()
    }

    /** Always the shortest wait and the most shots, so a bot fires a whole clip (and reloads) in ~40 s. */
    private class Eager : Random() {
        /**
         * Each draw built from nextBits gives zero or false. Ranged longs give the lower bound and
         * ranged ints the highest allowed value.
         */
        override fun nextBits(bitCount: Int) = 0
        override fun nextLong(from: Long, until: Long) = from
        override fun nextInt(from: Int, until: Int) = until - 1
    }

    @Test
    fun botsPlayARunningMatchUntilItEnds() = runBlocking {
        // 90 s covers the 48 s match plus joining, ending and the acknowledgement wait.
        withTimeout(90_000) {
            val url = GameClient.urlFor("127.0.0.1", host.port)
            val bots = listOf("ann", "bob").map { SimulatedPlayer(it, scope, GameClient.defaultHttpClient()) }
            bots.forEach { it.join(url) }
            val guns = bots.map { it.awaitGunId() }
            val master = GameClient(ProfileId("gm"), "gm", "test", scope, gameMaster = true)
            master.connect(url)
            master.welcome.filterNotNull().first()
            bots.forEach { bot -> scope.launch { BotBrain(bot, Eager(), Circle(52.52, 13.40, 100.0)).play() } }
            // 48 s leaves room beyond the ~40 s a bot needs for a whole clip and a reload, which
            // the shots ≥ 30 and reloads ≥ 1 checks below rely on.
            master.startGame(GameProfile("bots", "ffa", damagePerHit = 1, durationSeconds = 48))

            // Blocks until both bots' gun ids show up together in one positions update.
            master.positions.first { p -> p.map { it.gunId.value }.containsAll(guns) }
            // ended holds null until the game ends; checkNotNull then requires stats on the end
            // message.
            val stats = checkNotNull(master.ended.filterNotNull().first().stats)
            for (player in stats.players) {
                assertTrue("$player", player.hitsTaken > 0 && player.shots >= 30 && player.reloads >= 1)
            }
            // Each bot must have all its messages acknowledged within 5 s of the end.
            bots.forEach { it.awaitAllAcknowledged(5.seconds) }
        }
    }
}
