package de.fenvizo.server

import de.fenvizo.shared.ClientMessage
import de.fenvizo.shared.ProfileId
import de.fenvizo.shared.RejectReason
import de.fenvizo.shared.ServerMessage
import de.fenvizo.shared.VoiceFrames
import de.fenvizo.shared.fenviZoJson

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText

import java.io.File
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.SerializationException

import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.http.content.staticFiles
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.pingPeriod
import io.ktor.server.websocket.timeout
import io.ktor.server.websocket.webSocket

/**
 * The Ktor side of the server: owns the open WebSockets, one coroutine per player, and feeds
 * every event through one ordered channel into [GameServer]. That single consumer is what keeps
 * the game state free of locks — the actors talk by sending data, never by sharing.
 */
class FenviZoServer(
    game: GameServer,
    private val log: (String) -> Unit = ::println,

    /** How long the server waits between two ticks. */
    private val tickInterval: Duration = 200.milliseconds,
    private val helloTimeout: Duration = 10.seconds,
    val mapDir: File? = null,
    private val nextGame: (() -> GameServer)? = null,
) {
    /**
     * The current lobby. There is one running game server at a time, not one per lobby.
     * [ClientMessage.OpenLobby] exchanges it for a fresh one and moves the connected players
     * over — they do not connect twice.
     */
    @Volatile
    private var game: GameServer = game

    /**
     * Follows the current lobby, so it changes after OpenLobby.
     */
    val gameId: String get() = game.gameId

    /** Open WebSockets by profile ID — the address book for direct deliveries. Server-internal. */
    private val clients = mutableMapOf<ProfileId, Client>()

    /**
     * When each profile's latest session started (Unix ms). Lets a knock stop once the profile
     * has connected again.
     */
    private val sessionStarts = ConcurrentHashMap<ProfileId, Long>()

    /** Runs the knocks, independent of any connection. */
    private val knockScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Where the actors talk: a channel, so they never share state, only messages. Wrapped so the
     * ordering of events is decided in exactly one place.
     */
    private val commands = Channel<Command>(Channel.UNLIMITED)

    /** Outgoing voice queues by the profile that listens on them. */
    private val voiceListeners = ConcurrentHashMap<ProfileId, Channel<ByteArray>>()

    /** A connected client as the commands see it. */
    private class Client(val profileId: ProfileId, val hello: ClientMessage.Hello, val local: Boolean) {
        val outgoing = Channel<ServerMessage>(OUTGOING_BUFFER)
    }

    private sealed interface Command {
        /**
         * The hello is processed like any other event.
         *
         * [accepted] is completed by the actor with `false` if the join was rejected: the
         * rejection is still delivered and the outgoing channel closed, then [handleSession]
         * ends once the writer has sent it.
         *
         * [local] marks connections from this machine.
         */
        class Join(
            val hello: ClientMessage.Hello,
            val client: Client,
            val accepted: CompletableDeferred<Boolean>,
            val local: Boolean,
        ) : Command

        /**
         * The Client instance, not just its profile ID, is compared by reference to tell a
         * replaced connection from the current one.
         */
        class Message(val client: Client, val message: ClientMessage) : Command
        class Leave(val client: Client) : Command
        data object Tick : Command
    }

    /** Processes commands one after another — the only place that touches [game]. */
    suspend fun run(): Unit = coroutineScope {
        // Ticks queue behind pending commands in the same channel, so a tick never interleaves
        // with another event. The delay runs between sends, so there are at most 5 ticks per
        // second at 200 ms.
        launch {
            while (isActive) {
                delay(tickInterval)
                commands.send(Command.Tick)
            }
        }
        // Ends only when the channel is closed or the scope is cancelled.
        for (command in commands) process(command)
    }

    private fun process(command: Command) {
        when (command) {
            is Command.Join -> {
                // A profile ID is unique: a reconnect replaces the old connection instead of
                // leaving a ghost in the lobby.
                clients.put(command.client.profileId, command.client)?.let {
                    log("${command.client.profileId} reconnected; closing the previous connection")
                    // The old session's writer drains and closes its socket; its later Leave and
                    // Message commands fail the identity check below and are ignored.
                    it.outgoing.close()
                }
                val out = game.join(command.hello, command.local)
                // The join counts as rejected when the game addresses a Rejected message to this
                // player.
                val rejected = out.any {
                    it.to == Recipient.Player(command.client.profileId) &&
                        it.message is ServerMessage.Rejected
                }
                deliver(out)
                if (rejected) {
                    clients.remove(command.client.profileId)
                    command.client.outgoing.close()
                } else {
                    log("${command.client.profileId} (${command.hello.name}) joined")
                }
                // Completed only after deliver, so on rejection the Rejected message is already
                // queued in the outgoing channel when handleSession resumes.
                command.accepted.complete(!rejected)
            }
            is Command.Message -> {
                // Only process messages of the CURRENT connection: anything still pending from a
                // replaced (reconnected) connection is a late echo of a seat that is already gone.
                if (clients[command.client.profileId] === command.client) {
                    // Without nextGame, OpenLobby goes to the game like any other message.
                    if (command.message == ClientMessage.OpenLobby && nextGame != null) {
                        openLobby(command.client.profileId, nextGame)
                    } else {
                        deliver(game.handle(command.client.profileId, command.message))
                    }
                }
            }
            is Command.Leave -> {
                // If the player has already reconnected, their entry belongs to the new
                // connection — leaving would drop that one.
                if (clients[command.client.profileId] === command.client) {
                    clients.remove(command.client.profileId)
                    log("${command.client.profileId} left")
                    deliver(game.leave(command.client.profileId))
                }
            }
            Command.Tick -> deliver(game.tick())
        }
        // Rebuild the voice routes after every event.
        voiceRoutes = game.voiceRoutes()
    }

    /**
     * The host opens the next lobby. It runs between events, so no join or message can race
     * this moment. Every connected player is moved over. Only a player the current game allows
     * may open it.
     */
    private fun openLobby(from: ProfileId, next: () -> GameServer) {
        // A refused request changes nothing; only the requester is told.
        if (!game.mayOpenLobby(from)) {
            deliver(listOf(Outgoing(Recipient.Player(from), ServerMessage.Rejected(RejectReason.NOT_HOST))))
            return
        }
        // Read before the swap, since afterwards game refers to the new lobby.
        val profile = game.lastProfile
        // clients stays as it is, so the open connections carry over and only the game state is
        // replaced.
        game = next()
        log("New lobby ${game.gameId}, opened by $from")
        for (client in clients.values.toList()) {
            deliver(game.join(client.hello, client.local))
        }
        // Carry the last profile over to the new lobby.
        if (profile != null) deliver(game.handle(from, ClientMessage.SetProfile(profile)))
    }

    /**
     * Written only by the command loop but read by voice sessions outside it, so each reader sees
     * the latest full map.
     */
    @Volatile
    private var voiceRoutes: Map<ProfileId, GameServer.VoiceRoute> = emptyMap()

    /**
     * A phone's voice channel: its frames go to every listener of its route, and it receives the
     * frames relayed to it. Voice never enters the actors' channel: it is real-time, while
     * commands wait their turn.
     */
    suspend fun DefaultWebSocketServerSession.handleVoice() {
        // The voice socket names its profile in the query string; without it the socket is closed
        // at once.
        val profile = call.request.queryParameters["profile"]?.let(::ProfileId)
        if (profile == null) {
            close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Expected profile"))
            return
        }

        // Buffered and droppable: a voice frame delayed by network turbulence is no longer
        // fresh; it must not stall the newer frames behind it.
        val outgoing = Channel<ByteArray>(VOICE_BUFFER, BufferOverflow.DROP_OLDEST)
        // put returns the queue of an earlier voice socket for this profile; closing it ends that
        // socket's writer loop, so one profile has one listening queue.
        voiceListeners.put(profile, outgoing)?.close()
        val writer = launch {
            for (frame in outgoing) send(Frame.Binary(true, frame))
        }
        try {
            for (frame in incoming) {
                if (frame !is Frame.Binary) continue
                val bytes = frame.readBytes()
                // Routes are rebuilt after each event, so a frame follows the routing as of the
                // last processed command; without a route it is dropped.
                val route = voiceRoutes[profile] ?: continue
                // Frames that do not parse as phone frames are dropped.
                if (VoiceFrames.fromPhone(bytes) == null) continue
                // Built once per incoming frame; every listener is sent the same array.
                val relayed = VoiceFrames.toListeners(route.speaker, bytes)
                // With DROP_OLDEST a full queue never rejects; only a closed queue does, and that
                // result is ignored. Profiles without an open voice socket are skipped.
                for (listener in route.listeners) voiceListeners[listener]?.trySend(relayed)
            }
        } finally {
            // The two-argument remove deletes the entry only while it still maps to this session's
            // channel, so a newer voice socket for the same profile keeps its queue.
            voiceListeners.remove(profile, outgoing)
            outgoing.close()
            // Frames still queued for this listener are discarded.
            writer.cancel()
        }
    }

    private fun deliver(out: List<Outgoing>) {
        for (message in out) {
            val targets = when (val to = message.to) {
                Recipient.All -> clients.values.toList()
                is Recipient.Player -> listOfNotNull(clients[to.profileId])
            }
            for (client in targets) {
                // Fails when OUTGOING_BUFFER messages are already waiting or the channel is
                // already closed.
                val result = client.outgoing.trySend(message.message)
                if (result.isFailure) {
                    // Whoever does not keep up no longer sees a consistent state — disconnect
                    // instead of delivering incomplete data.
                    log("${client.profileId} cannot keep up; disconnecting")
                    client.outgoing.close()
                }
            }
        }
    }

    /** Runs for the duration of one WebSocket connection. */
    suspend fun DefaultWebSocketServerSession.handleSession() {
        val sourceAddress = call.request.local.remoteAddress
        val connectedAt = System.currentTimeMillis()

        // A timeout, a closed connection, or a first valid message other than Hello all yield
        // null. Malformed frames are skipped inside receiveMessage, so the timeout covers the
        // whole wait.
        val hello = withTimeoutOrNull(helloTimeout) { receiveMessage() } as? ClientMessage.Hello
        log("Hello from $sourceAddress after ${System.currentTimeMillis() - connectedAt} ms: ${hello?.name ?: "none"}")
        if (hello == null) {
            close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Expected hello"))
            return
        }

        // Plain string comparison of the peer address against LOCAL_HOSTS.
        val local = sourceAddress in LOCAL_HOSTS
        val client = Client(hello.profileId, hello, local)
        // Recorded before the join is queued, so a knock still running from this profile's
        // previous session stops on its next check.
        sessionStarts[hello.profileId] = connectedAt
        val accepted = CompletableDeferred<Boolean>()
        val writer = launch {
            for (message in client.outgoing) {
                send(Frame.Text(fenviZoJson.encodeToString(ServerMessage.serializer(), message)))
            }
            // Once the outgoing channel is closed, the connection ends normally.
            close(CloseReason(CloseReason.Codes.NORMAL, ""))
        }

        commands.send(Command.Join(hello, client, accepted, local))
        try {
            if (!accepted.await()) {
                // Waits until the writer has flushed the queued rejection and closed the socket;
                // returning at once would cancel the writer and drop the message.
                writer.join()
                return
            }
            while (true) {
                val message = receiveMessage() ?: break
                commands.send(Command.Message(client, message))
            }
        } finally {
            // The channel is unlimited, so trySend never fails for lack of space; unlike send it
            // does not suspend, which matters while this coroutine is being cancelled.
            commands.trySend(Command.Leave(client))
            // Closing the queue ends the writer loop, which then closes the socket normally.
            client.outgoing.close()
            // Connections from this machine are not knocked at.
            if (!local) knock(hello.profileId, hello.name, sourceAddress, connectedAt)
        }
    }

    /**
     * Pings a profile's device every couple of seconds until [KNOCK_FOR] has passed, or until
     * the profile has connected again — whichever happens first.
     */
    private fun knock(profileId: ProfileId, name: String?, address: String, sessionStart: Long) {
        knockScope.launch {
            val until = System.currentTimeMillis() + KNOCK_FOR.inWholeMilliseconds
            log("Knocking at $name ($address) until it is back")
            // handleSession overwrites sessionStarts on every new connection, so a changed value
            // means the profile is back. Each pass takes at least KNOCK_EVERY, so 3 minutes allow
            // at most 90 tries.
            while (sessionStarts[profileId] == sessionStart &&
                System.currentTimeMillis() < until
            ) {
                // The result is ignored.
                runCatching { InetAddress.getByName(address).isReachable(KNOCK_TIMEOUT_MILLIS) }
                delay(KNOCK_EVERY)
            }
        }
    }

    /** Reads text frames until the connection ends; unknown or broken messages are skipped. */
    private suspend fun DefaultWebSocketServerSession.receiveMessage(): ClientMessage? {
        for (frame in incoming) {
            if (frame !is Frame.Text) continue
            val text = frame.readText()
            try {
                return fenviZoJson.decodeFromString(ClientMessage.serializer(), text)
            } catch (e: SerializationException) {
                log("Ignoring malformed message: ${e.message}")
            } catch (e: IllegalArgumentException) {
                log("Ignoring invalid message: ${e.message}")
            }
        }
        return null
    }

    private companion object {
        /** Addresses of connections from this machine; those are never knocked at. */
        val LOCAL_HOSTS = setOf("127.0.0.1", "::1", "0:0:0:0:0:0:0:1", "localhost")

        /** How many messages a client may fall behind before it is disconnected. */
        const val OUTGOING_BUFFER = 256

        /**
         * Voice frames one listener may have queued; beyond that the oldest are discarded.
         */
        const val VOICE_BUFFER = 64

        /** How long one knock waits for the device to answer. */
        const val KNOCK_TIMEOUT_MILLIS = 1000

        /** How long a profile keeps trying to reach its device after one lost connection. */
        val KNOCK_FOR = 3.minutes

        /** How often a knock tries the device. */
        val KNOCK_EVERY = 2.seconds
    }
}

const val DEFAULT_PORT = 8765

/** Installs WebSockets, launches the server loop, and sets up all routes (`/`, `/game`, `/voice`, static `/map`). */
fun Application.fenviZoModule(server: FenviZoServer) {
    // A client is dropped after 15 seconds without a pong, allowing about three missed 5-second
    // pings; frames over 64 KiB are rejected.
    install(WebSockets) {
        pingPeriod = 5.seconds
        timeout = 15.seconds
        maxFrameSize = 64 * 1024
    }

    // The server loop runs in the application's coroutine scope, so it is cancelled when the
    // application stops and does not block routing setup.
    launch { server.run() }

    routing {
        get("/") { call.respondText("FenviZo game server ${server.gameId}") }

        // The handlers are member extensions of FenviZoServer, so they need the server in scope.
        webSocket("/game") { with(server) { handleSession() } }
        webSocket("/voice") { with(server) { handleVoice() } }

        // The /map route exists only when mapDir is set.
        server.mapDir?.let { dir -> staticFiles("/map", dir) }
    }
}

/** Starts a CIO server hosting [this] on [port]. */
fun FenviZoServer.start(port: Int = DEFAULT_PORT): EmbeddedServer<*, *> =
    embeddedServer(CIO, port) { fenviZoModule(this@start) }.start(wait = false)
