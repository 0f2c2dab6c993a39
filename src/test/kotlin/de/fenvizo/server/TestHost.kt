/*
 * Starts an embedded Ktor CIO server that serves the fenviZo module over a FenviZoServer, and
 * gives tests websocket clients that talk to it. The constructor starts the engine without
 * blocking and then reads the bound port from the first resolved connector, so port 0 gives
 * whatever free port the OS picked. join opens /game and sends a Hello before it returns the Peer.
 * Peer turns text frames into ServerMessages, and await filters them by type and predicate. close
 * shuts the HTTP client and then stops the engine.
 */
package de.fenvizo.server

import de.fenvizo.shared.ClientMessage
import de.fenvizo.shared.ProfileId
import de.fenvizo.shared.ServerMessage
import de.fenvizo.shared.fenviZoJson
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.File
import kotlin.time.Duration.Companion.milliseconds
import io.ktor.client.engine.cio.CIO as ClientCIO

/** A [FenviZoServer] on 127.0.0.1 and a free port (or [listenPort]), with websocket clients that say hello. */
class TestHost(
    game: GameServer = GameServer("g1", System::currentTimeMillis),
    mapDir: File? = null,
    nextGame: (() -> GameServer)? = null,
    listenPort: Int = 0,
) : AutoCloseable {
    /**
     * The log lambda drops every line, and ticks come every 50 ms.
     */
    val server = FenviZoServer(game, log = {}, tickInterval = 50.milliseconds, mapDir = mapDir, nextGame = nextGame)
    /**
     * start(wait = false) returns at once, so construction goes on to read the port and build the
     * client.
     */
    private val engine = embeddedServer(CIO, port = listenPort, host = "127.0.0.1") { fenviZoModule(server) }.start(wait = false)
    /**
     * With listenPort 0 the real port is known only after binding, so runBlocking waits here for
     * the first connector.
     */
    val port = runBlocking { engine.engine.resolvedConnectors().first().port }
    val http = HttpClient(ClientCIO) { install(WebSockets) }

    /**
     * The name serves as both the profile id and the display name, so two joins with the same name
     * share one profile.
     */
    suspend fun join(name: String, gameMaster: Boolean = false): Peer =
        Peer(http.webSocketSession(host = "127.0.0.1", port = port, path = "/game"))
            .also { it.send(ClientMessage.Hello(1, ProfileId(name), name, "test", gameMaster)) }

    /** [name]'s push-to-talk socket. */
    suspend fun voice(name: String): DefaultClientWebSocketSession =
        http.webSocketSession(host = "127.0.0.1", port = port, path = "/voice?profile=$name")

    override fun close() {
        http.close()
        // No grace period, and at most 1,000 ms for the engine to shut down.
        engine.stop(0, 1000)
    }
}

/** One websocket client: sends [ClientMessage]s, reads [ServerMessage]s. */
class Peer(val session: DefaultClientWebSocketSession) {
    suspend fun send(message: ClientMessage) =
        session.send(Frame.Text(fenviZoJson.encodeToString(ClientMessage.serializer(), message)))

    /**
     * Loops past non-text frames and returns the first text frame decoded as a ServerMessage.
     * receive() throws once the incoming channel is closed.
     */
    suspend fun next(): ServerMessage {
        while (true) {
            val frame = session.incoming.receive()
            if (frame is Frame.Text) return fenviZoJson.decodeFromString(ServerMessage.serializer(), frame.readText())
        }
    }

    /** Skips messages until one of type [T] passes [match]; fails after 5 s. */
    suspend inline fun <reified T : ServerMessage> await(crossinline match: (T) -> Boolean = { true }): T =
        withTimeout(5_000) {
            var found: T? = null
            // Each message that is not a T, or that fails match, is read and discarded, so a later
            // await cannot see it.
            while (found == null) (next() as? T)?.takeIf(match)?.let { found = it }
            // The loop exits only with a non-null value; withTimeout throws if none turns up
            // within 5 s.
            found!!
        }
}
