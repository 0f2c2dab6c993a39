package de.fenvizo.client

import de.fenvizo.server.TestHost
import de.fenvizo.shared.ClientMessage
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.ProfileId
import de.fenvizo.shared.RejectReason
import de.fenvizo.shared.ServerMessage
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.webSocket
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import io.ktor.server.cio.CIO as ServerCIO
import io.ktor.server.websocket.WebSockets as ServerWebSockets

/** GameClient and VoiceLink against the real server on 127.0.0.1. */
class GameClientTest {
    private val host = TestHost()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After
    fun stop() {
        scope.cancel()
        host.close()
    }

    private fun timed(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(15_000, block) }

    private fun client(name: String) = GameClient(ProfileId(name), name, "test", scope, retryDelay = 300.milliseconds)
        .also { it.connect(GameClient.urlFor("127.0.0.1", host.port)) }

    private suspend fun GameClient.allAcked() {
        while (pendingCount() > 0) delay(20)
    }

    @Test
    fun clientPlaysAndResendsHitsAfterReconnect() = timed {
        val ann = client("ann")
        val bob = client("bob")
        val shooter = bob.welcome.filterNotNull().first().gunId!!.value
        val me = ann.welcome.filterNotNull().first().gunId!!
        ann.lobby.first { it?.players?.size == 2 }
        ann.startGame(GameProfile("test", "ffa"))
        ann.game.filterNotNull().first()
        ann.reportHit(shooter, weaponId = 0, sensors = 1)
        ann.allAcked()

        // A second hello under ann's profile takes over her socket; the client reconnects.
        host.join("ann")
        ann.status.first { it == ConnectionStatus.DISCONNECTED }
        ann.reportHit(shooter, weaponId = 0, sensors = 1)
        assertEquals(1, ann.pendingCount())
        ann.status.first { it == ConnectionStatus.CONNECTED }
        ann.allAcked()
        ann.state.first { s -> s?.players?.any { it.gunId == me && it.health == 50 } == true }
    }

    @Test
    fun rejectionEndsTheReconnectLoop() = timed {
        val ann = client("ann")
        val bob = client("bob")
        ann.lobby.first { it?.players?.size == 2 }
        ann.kick(ProfileId("bob"))
        assertEquals(RejectReason.KICKED, bob.rejected.filterNotNull().first().reason)
        delay(1_000)
        assertEquals(ConnectionStatus.REJECTED, bob.status.value)
        assertEquals(listOf("ann"), ann.lobby.value!!.players.map { it.name })
    }

    // VoiceLink always dials port 8765; this client maps it to the test server's port.
    private fun http(port: Int) = HttpClient(CIO) { install(WebSockets) }
        .apply { plugin(HttpSend).intercept { request -> request.url.port = port; execute(request) } }

    @Test
    fun voiceFrameReachesTheListenerThroughTheRelay() = timed {
        val ann = host.join("ann")
        host.join("bob")
        ann.send(ClientMessage.Talk(on = true))
        ann.await<ServerMessage.Voice> { it.talkers.isNotEmpty() }
        val http = http(host.port)
        val speaker = VoiceLink("ann", scope, http)
        val listener = VoiceLink("bob", scope, http)
        speaker.connect("127.0.0.1")
        listener.connect("127.0.0.1")
        val talking = launch {
            while (true) {
                speaker.send(byteArrayOf(7, 8, 9))
                delay(50)
            }
        }
        val heard = listener.heard.first()
        talking.cancel()
        assertEquals(1, heard.speaker)
        assertArrayEquals(byteArrayOf(7, 8, 9), heard.packet)
    }

    @Test
    fun disconnectClosesTheVoiceSocket() = timed {
        val connected = CompletableDeferred<Unit>()
        val closed = CompletableDeferred<Unit>()
        val server = embeddedServer(ServerCIO, port = 0, host = "127.0.0.1") {
            install(ServerWebSockets)
            routing {
                webSocket("/voice") {
                    try { for (frame in incoming) continue } finally { closed.complete(Unit) }
                }
            }
        }.start(wait = false)
        val port = server.engine.resolvedConnectors().first().port
        val link = VoiceLink("ann", scope, http(port), log = { if (it.startsWith("Voice connected")) connected.complete(Unit) })
        link.connect("127.0.0.1")
        connected.await()
        link.disconnect()
        closed.await()
        server.stop(0, 1000)
    }
}
