package de.fenvizo.server

import de.fenvizo.shared.ClientEvent
import de.fenvizo.shared.ClientMessage
import de.fenvizo.shared.EndReason
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.GunId
import de.fenvizo.shared.Phase
import de.fenvizo.shared.ServerMessage
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** The server's jobs, end to end over the websocket on 127.0.0.1. */
class ServerJobsTest {
    private val host = TestHost()
    private val ffa = GameProfile("test", "ffa")

    @After
    fun stop() = host.close()

    private suspend fun started(): Pair<Peer, Peer> {
        val ann = host.join("ann").also { it.await<ServerMessage.Lobby>() }
        val bob = host.join("bob").also { it.await<ServerMessage.Lobby>() }
        ann.send(ClientMessage.StartGame(ffa))
        bob.await<ServerMessage.GameStarted>()
        return ann to bob
    }

    @Test
    fun rootAnswersWithTheGameId() = runBlocking {
        assertEquals("FenviZo game server g1", host.http.get("http://127.0.0.1:${host.port}/").bodyAsText())
    }

    @Test
    fun helloIsWelcomedIntoTheLobby() = runBlocking {
        val ann = host.join("ann")
        val welcome = ann.await<ServerMessage.Welcome>()
        assertEquals("g1", welcome.gameId)
        assertEquals(GunId(1), welcome.gunId)
        val lobby = ann.await<ServerMessage.Lobby>()
        assertEquals(Phase.LOBBY, lobby.phase)
        assertEquals(listOf("ann"), lobby.players.map { it.name })
    }

    @Test
    fun startGameSendsGameStartedAndState() = runBlocking {
        val ann = host.join("ann")
        ann.await<ServerMessage.Lobby>()
        ann.send(ClientMessage.StartGame(ffa))
        val started = ann.await<ServerMessage.GameStarted>()
        assertEquals(600_000L, started.endMillis - started.startMillis)
        val state = ann.await<ServerMessage.State>()
        assertEquals(listOf(GunId(1) to 100), state.players.map { it.gunId to it.health })
    }

    @Test
    fun hitReportIsAckedAndTheVictimLosesHealth() = runBlocking {
        val (_, bob) = started()
        bob.send(ClientMessage.Report(listOf(ClientEvent.Hit(1, 0, shooterGunId = 1, weaponId = 0, sensors = 1))))
        assertEquals(1L, bob.await<ServerMessage.Ack>().upToClientSeq)
        bob.await<ServerMessage.State> { s -> s.players.any { it.gunId == GunId(2) && it.health == 75 } }
        Unit
    }

    @Test
    fun endGameSendsGameEndedWithStats() = runBlocking {
        val (ann, bob) = started()
        bob.send(ClientMessage.Report(listOf(ClientEvent.Hit(1, 0, shooterGunId = 1, weaponId = 0, sensors = 1))))
        bob.await<ServerMessage.Ack>()
        ann.send(ClientMessage.EndGame)
        val ended = bob.await<ServerMessage.GameEnded>()
        assertEquals(EndReason.ENDED_BY_HOST, ended.reason)
        val stats = checkNotNull(ended.stats)
        assertEquals(listOf("ann" to 1, "bob" to 0), stats.players.map { it.name to it.hitsLanded })
        assertEquals(25, stats.players.single { it.name == "bob" }.damageTaken)
    }
}
