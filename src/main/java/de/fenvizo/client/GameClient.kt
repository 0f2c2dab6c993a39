package de.fenvizo.client

import de.fenvizo.shared.BlasterKind
import de.fenvizo.shared.ClientEvent
import de.fenvizo.shared.ClientMessage
import de.fenvizo.shared.DEFAULT_GAME_PORT
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.MapLibrary
import de.fenvizo.shared.Ping
import de.fenvizo.shared.PlayerPosition
import de.fenvizo.shared.Position
import de.fenvizo.shared.ProfileId
import de.fenvizo.shared.RejectReason
import de.fenvizo.shared.SCHEMA_VERSION
import de.fenvizo.shared.ServerMessage
import de.fenvizo.shared.Talker
import de.fenvizo.shared.TeamId
import de.fenvizo.shared.fenviZoJson

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText

import java.util.concurrent.CancellationException

import kotlin.io.encoding.Base64
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException

/**
 * Client side of the device protocol: owns the WebSocket connection, keeps every
 * [ClientEvent] until the server acknowledges it, and exposes what the server sends.
 *
 * State is exposed as [StateFlow]s, so late subscribers see the latest value;
 * one-off notifications use [SharedFlow]s instead.
 */
@Suppress("LongParameterList")
class GameClient(
    private val profileId: ProfileId,
    private val name: String,
    private val appVersion: String,
    private val scope: CoroutineScope,
    private val httpClient: HttpClient = defaultHttpClient(),
    private val clock: () -> Long = { Platform.currentTimeMillis() },
    private val log: (String) -> Unit = {},
    private val retryDelay: Duration = 2.seconds,
    /** Joins as game master; sent in the hello. */
    private val gameMaster: Boolean = false,
    /** Icon this device identifies with; settable later via `setAvatar`. */
    avatar: Int = 0,
    /** Optional avatar picture; sent base64-encoded in the hello. */
    picture: ByteArray? = null,
) {
    /** The connection-owning coroutine, so [disconnect] can actually stop it. */
    private var connection: Job? = null

    /** Avatar pictures of players, by profile. */
    private val mutablePictures = MutableStateFlow<Map<ProfileId, ByteArray>>(emptyMap())

    /**
     * true once a welcome has fixed the numbering. Until then locally buffered
     * events are renumbered from the welcome's last clientSeq.
     */
    private var numberingConfirmed = false

    /** Server clock minus local clock, from the latest state message. */
    @Volatile
    var serverClockOffsetMillis = 0L
        private set

    /** Open socket to the server, or null while disconnected. Guarded by [lock]. */
    private var session: DefaultClientWebSocketSession? = null
    val pictures: StateFlow<Map<ProfileId, ByteArray>> = mutablePictures.asStateFlow()

    /** The last SetWeapon sent; resent after every welcome. */
    @Volatile
    private var weaponReport: ClientMessage.SetWeapon? = null
    private val mutableStatus = MutableStateFlow(ConnectionStatus.DISCONNECTED)

    /** The session that last received a welcome, if any. */
    @Volatile
    private var welcomedSession: DefaultClientWebSocketSession? = null
    val status: StateFlow<ConnectionStatus> = mutableStatus.asStateFlow()

    private val mutableWelcome = MutableStateFlow<ServerMessage.Welcome?>(null)
    val welcome: StateFlow<ServerMessage.Welcome?> = mutableWelcome.asStateFlow()

    private val mutableRejected = MutableStateFlow<ServerMessage.Rejected?>(null)
    val rejected: StateFlow<ServerMessage.Rejected?> = mutableRejected.asStateFlow()

    private val mutableLobby = MutableStateFlow<ServerMessage.Lobby?>(null)
    val lobby: StateFlow<ServerMessage.Lobby?> = mutableLobby.asStateFlow()

    private val mutableGame = MutableStateFlow<ServerMessage.GameStarted?>(null)
    val game: StateFlow<ServerMessage.GameStarted?> = mutableGame.asStateFlow()

    private val mutableState = MutableStateFlow<ServerMessage.State?>(null)

    /** Our latest avatar and its optional picture, sent in the hello of every connection. */
    @Volatile
    private var currentAvatar: Int = avatar

    @Volatile
    private var currentPicture: ByteArray? = picture
    val state: StateFlow<ServerMessage.State?> = mutableState.asStateFlow()

    /** The current match's end result; cleared when a new game starts. */
    private val mutableEnded = MutableStateFlow<ServerMessage.GameEnded?>(null)
    val ended: StateFlow<ServerMessage.GameEnded?> = mutableEnded.asStateFlow()

    /** Gun control messages (replaying the latest to late collectors). */
    private val mutableGunControl =
        MutableSharedFlow<ServerMessage.GunControl>(
            replay = 1,
            extraBufferCapacity = 16,
        )
    val gunControl: SharedFlow<ServerMessage.GunControl> = mutableGunControl.asSharedFlow()

    /** Pings as last sent by the server. */
    private val mutablePings = MutableStateFlow<List<Ping>>(emptyList())
    val pings: StateFlow<List<Ping>> = mutablePings.asStateFlow()

    /** The admin code sent to us (null = none received). */
    private val mutableAdminCode = MutableStateFlow<String?>(null)
    val adminCode: StateFlow<String?> = mutableAdminCode.asStateFlow()

    /** Results of admin claims (granted or not). */
    private val mutableAdminClaims = MutableSharedFlow<Boolean>(extraBufferCapacity = 4)
    val adminClaims: SharedFlow<Boolean> = mutableAdminClaims.asSharedFlow()

    /** Last shared player GPS positions; fully replaced by each positions message. */
    private val mutablePositions = MutableStateFlow<List<PlayerPosition>>(emptyList())
    val positions: StateFlow<List<PlayerPosition>> = mutablePositions.asStateFlow()

    /** Results of item use. */
    private val mutableItemResults = MutableSharedFlow<ServerMessage.ItemResult>(extraBufferCapacity = 8)
    val itemResults: SharedFlow<ServerMessage.ItemResult> = mutableItemResults.asSharedFlow()

    /** Event messages sent by the server. */
    private val mutableEvents = MutableSharedFlow<ServerMessage.Events>(extraBufferCapacity = 32)
    val events: SharedFlow<ServerMessage.Events> = mutableEvents.asSharedFlow()

    /** Map libraries sent by the server. */
    private val mutableLibrary = MutableSharedFlow<MapLibrary>(extraBufferCapacity = 8)
    val library: SharedFlow<MapLibrary> = mutableLibrary.asSharedFlow()

    /** Who is currently talking. */
    private val mutableTalkers = MutableStateFlow<List<Talker>>(emptyList())
    val talkers: StateFlow<List<Talker>> = mutableTalkers.asStateFlow()

    /** Guards [pending], [nextSeq], [session] and the [numberingConfirmed]/welcome handling. */
    private val lock = Mutex()

    /** Events not yet acknowledged, oldest first, each already carrying its sequence number. */
    private val pending = ArrayDeque<ClientEvent>()

    /**
     * Sequence number of the next event new activity would get. Assigned at
     * creation time, so it keeps advancing while offline even though the events
     * only hit the wire once a connection exists.
     */
    private var nextSeq = 1L

    /** Starts (or restarts) the reconnect loop against [url]. */
    fun connect(url: String) {
        // Cancels any previous loop first, so at most one connection loop runs at a time.
        connection?.cancel()
        connection = scope.launch { connectionLoop(url) }
    }

    /** Stops the connection. Pending events are dropped. */
    fun disconnect() {
        connection?.cancel()
        connection = null
        session = null
        // Dropping pending means reports made before disconnect are never resent. nextSeq keeps
        // counting and numberingConfirmed stays set. Cleared under the lock, at once when it is
        // free, else as soon as the report, ack or welcome holding it lets go.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { lock.withLock { pending.clear() } }
        mutableStatus.value = ConnectionStatus.DISCONNECTED
        mutablePictures.value = emptyMap()
        mutableLobby.value = null
        mutableGame.value = null
        mutableState.value = null
        mutableEnded.value = null
        // Without this, a late collector of gunControl would still get the last command from the
        // old connection.
        mutableGunControl.resetReplayCache()
        mutableWelcome.value = null
    }

    /**
     * Reports a hit on this device from [shooterGunId]. The event is buffered first,
     * so it survives both the gap until the next (re)connection and, once sent,
     * a dropped frame - only the server's Ack (for this or a later sequence
     * number) removes it.
     */
    suspend fun reportHit(
        shooterGunId: Int,
        weaponId: Int,
        sensors: Int,
    ) = report { seq, at -> ClientEvent.Hit(seq, at, shooterGunId, weaponId, sensors) }

    /** Says this device fired [count] shots. Like every report: buffered first, reconnect-safe. */
    suspend fun reportShotsFired(count: Int) = report { seq, at -> ClientEvent.ShotsFired(seq, at, count) }

    /** Says this device was given grenade #[number]. */
    suspend fun reportGrenadeAssigned(number: Int) = report { seq, at -> ClientEvent.GrenadeAssigned(seq, at, number) }

    /** Says this device's grenade #[number] hit [sensors]. */
    suspend fun reportGrenadeHit(
        number: Int,
        sensors: Int,
    ) = report { seq, at -> ClientEvent.GrenadeHit(seq, at, number, sensors) }

    /** Says this device reloaded [rounds] rounds. */
    suspend fun reportReloaded(rounds: Int) = report { seq, at -> ClientEvent.Reloaded(seq, at, rounds) }

    /** Uses the item with [code]. */
    suspend fun useItem(code: String) = sendNow(ClientMessage.UseItem(code))

    /** Activates this player's sonar. */
    suspend fun useSonar() = sendNow(ClientMessage.UseSonar)

    /** Activates this player's hazard shield. */
    suspend fun useHazardShield() = sendNow(ClientMessage.UseHazardShield)

    /** Switches blaster or grenade; the choice is remembered and resent after every welcome. */
    suspend fun setWeapon(
        kind: BlasterKind,
        weapon: Int,
    ): Boolean {
        val message = ClientMessage.SetWeapon(kind, weapon)
        weaponReport = message
        return sendNow(message)
    }

    /** Sends the game profile. */
    suspend fun setProfile(profile: GameProfile) = sendNow(ClientMessage.SetProfile(profile))

    /** Sets [player]'s team. */
    suspend fun setTeam(
        player: ProfileId,
        team: Int,
    ) = sendNow(ClientMessage.SetTeam(player, TeamId(team)))

    /** Kicks [player]. */
    suspend fun kick(player: ProfileId) = sendNow(ClientMessage.KickPlayer(player))

    /** Starts the game with [profile]. */
    suspend fun startGame(profile: GameProfile) = sendNow(ClientMessage.StartGame(profile))

    /** Ends the running game. */
    suspend fun endGame() = sendNow(ClientMessage.EndGame)

    /** Claims the admin role with an admin code. */
    suspend fun claimAdmin(code: String) = sendNow(ClientMessage.ClaimAdmin(code))

    /** Requests a new admin code. */
    suspend fun newAdminCode() = sendNow(ClientMessage.NewAdminCode)

    /** Reopens the lobby. */
    suspend fun openLobby() = sendNow(ClientMessage.OpenLobby)

    /** Removes [player]'s admin role. */
    suspend fun removeAdmin(player: ProfileId) = sendNow(ClientMessage.RemoveAdmin(player))

    /** Changes the in-game avatar; remembered and re-sent on every reconnect. */
    suspend fun setAvatar(avatar: Int): Boolean {
        currentAvatar = avatar
        return sendNow(ClientMessage.SetAvatar(avatar))
    }

    /**
     * Uploads (or clears with `null`) the avatar picture;
     * base64-encoded here. Re-sent on every reconnect.
     */
    suspend fun setPicture(picture: ByteArray?): Boolean {
        currentPicture = picture
        // A null picture is sent as an empty string, which this client itself treats as "no
        // picture" when it arrives in an AvatarPicture message.
        return sendNow(ClientMessage.SetAvatarPicture(picture?.let { Base64.encode(it) } ?: ""))
    }

    /** Places a ping at [latitude]/[longitude]. */
    suspend fun setPing(
        latitude: Double,
        longitude: Double,
    ) = sendNow(ClientMessage.SetPing(latitude, longitude))

    /** Removes this client's ping. */
    suspend fun clearPing() = sendNow(ClientMessage.ClearPing)

    /** Calls an air strike at [latitude]/[longitude]. */
    suspend fun callAirstrike(
        latitude: Double,
        longitude: Double,
    ) = sendNow(ClientMessage.CallAirstrike(latitude, longitude))

    /** Uses this player's grenade. */
    suspend fun useGrenade() = sendNow(ClientMessage.UseGrenade)

    /** Throws a grenade at [latitude]/[longitude]. */
    suspend fun throwGrenade(
        latitude: Double,
        longitude: Double,
    ) = sendNow(ClientMessage.ThrowGrenade(latitude, longitude))

    /** Sends this player's position. */
    suspend fun reportPosition(position: Position) = sendNow(ClientMessage.ReportPosition(position))

    /** Starts or stops talking ([on]); [all] talks to everyone. */
    suspend fun talk(
        on: Boolean,
        all: Boolean = false,
    ) = sendNow(ClientMessage.Talk(on, all))

    /** Sends the full map library to the server. */
    suspend fun syncLibrary(library: MapLibrary) = sendNow(ClientMessage.SyncLibrary(library))

    /**
     * Leaves the game and closes the socket, so the receive loop (and connection
     * loop) winds down on their own. Returns whether the leave message was sent.
     */
    suspend fun leave(): Boolean {
        // Without a welcomed session there is nothing to leave, so this returns false without
        // sending.
        val current = session ?: return false
        val sent = trySendMessage(current, ClientMessage.Leave)
        // The close may itself fail on a socket that is already broken. That failure is swallowed,
        // because the result should only report whether Leave went out.
        runCatching { current.close(CloseReason(CloseReason.Codes.NORMAL, "leave")) }
        return sent
    }

    /** Events waiting for acknowledgement; useful for a UI indicator and for tests. */
    suspend fun pendingCount(): Int = lock.withLock { pending.size }

    /**
     * Buffers an event and, if connected, reports it. The report is best-effort:
     * if sending fails, the whole backlog is resent after the next welcome.
     */
    private suspend fun report(create: (seq: Long, at: Long) -> ClientEvent) {
        val (event, current) =
            lock.withLock {
                // The number and timestamp are taken at creation, under the lock, so numbers stay
                // unique and increasing even when reports run concurrently or while offline.
                val seq = nextSeq++
                create(seq, clock()).also { pending.add(it) } to session
            }
        // The session is read under the same lock as the buffering. A send failure is ignored here
        // because the event stays pending and rides along with the backlog after the next welcome.
        if (current != null) trySendMessage(current, ClientMessage.Report(listOf(event)))
    }

    /** Sends a control message right away (reports are buffered instead, see [report]). */
    private suspend fun sendNow(message: ClientMessage): Boolean {
        // Before a welcome, or while disconnected, control messages are not queued: this returns
        // false and the message is lost.
        val current = session ?: return false
        return trySendMessage(current, message)
    }

    /**
     * Outer loop: connects a fresh socket. It ends when the call is
     * cancelled or the server rejected us (a new connect has to be deliberate).
     */
    private suspend fun connectionLoop(url: String) {
        var attempts = 0
        while (currentCoroutineContext().isActive) {
            attempts = connectOnce(url, attempts)
            // Cleared under the lock so report and sendNow stop using the dead socket before the
            // retry delay starts.
            lock.withLock { session = null }
            // REJECTED is the only status that stops the retry loop; every other outcome waits
            // retryDelay and reconnects.
            if (mutableStatus.value == ConnectionStatus.REJECTED) return
            mutableStatus.value = ConnectionStatus.DISCONNECTED
            delay(retryDelay)
        }
    }

    private suspend fun connectOnce(
        url: String,
        attempts: Int,
    ): Int {
        val attempt = attempts + 1
        mutableStatus.value = ConnectionStatus.CONNECTING
        val started = clock()
        try {
            val socket =
                // Bounds the handshake so an unreachable server ends as a timeout.
                withTimeout(HANDSHAKE_TIMEOUT) {
                    httpClient.webSocketSession(url)
                }
            log("Connected to $url (attempt $attempt) after ${clock() - started} ms")
            try {
                runSession(socket)
            } finally {
                // Cancels the socket whichever way runSession ends, including on cancellation, so
                // no session outlives its attempt.
                socket.cancel()
            }
        } catch (_: TimeoutCancellationException) {
            log("Connection to $url timed out (attempt $attempt) after ${clock() - started} ms")
        } catch (e: CancellationException) {
            // Real cancellation (disconnect or connect again) is rethrown so the loop stops
            // instead of being treated as a network error.
            throw e
        } catch (e: Exception) {
            // Host gone, network blip, explicit close - all the same to us: reconnect.
            log("Connection to $url failed (attempt $attempt) after ${clock() - started} ms: $e")
        }
        return attempt
    }

    /** Sends our hello, then reads server messages until the socket closes. */
    private suspend fun runSession(socket: DefaultClientWebSocketSession) {
        // The hello always carries the latest avatar and picture, so changes made while
        // disconnected reach the server on reconnect. A null picture is sent as null, not as an
        // empty string.
        val helloSent = trySendMessage(socket, ClientMessage.Hello(SCHEMA_VERSION, gameMaster = gameMaster, profileId = profileId, name = name, appVersion = appVersion, avatar = currentAvatar, picture = currentPicture?.let { Base64.encode(it) }))
        log("Hello ${if (helloSent) "sent" else "NOT sent"}")
        for (frame in socket.incoming) {
            if (frame is Frame.Text) {
                val message =
                    try {
                        fenviZoJson.decodeFromString(ServerMessage.serializer(), frame.readText())
                    } catch (e: SerializationException) {
                        // A newer or broken server must not take the connection down.
                        log("Ignoring malformed server message: ${e.message}")
                        // Only the undecodable frame is skipped; the loop keeps reading. Non-text
                        // frames are ignored as well.
                        continue
                    }
                handle(message, socket)
            }
        }
    }

    private suspend fun handle(
        message: ServerMessage,
        current: DefaultClientWebSocketSession,
    ) {
        when (message) {
            is ServerMessage.Welcome -> {
                handleWelcome(message, current)
                // Resent after every welcome so the server learns the current weapon even if the
                // choice was made while offline or on an earlier connection.
                weaponReport?.let { trySendMessage(current, it) }
            }

            is ServerMessage.Rejected -> {
                // A Rejected on a socket that has not been welcomed is a refused join. After a
                // welcome, only KICKED ends the connection; any other reason is treated as a
                // refused command and the connection stays open.
                if (welcomedSession != current || message.reason == RejectReason.KICKED) {
                    log("Rejected: ${message.reason} ${message.detail}")
                    mutableRejected.value = message
                    mutableStatus.value = ConnectionStatus.REJECTED
                    // Closing the socket ends the receive loop. connectionLoop then sees the
                    // REJECTED status and returns instead of retrying.
                    current.close() // stops the receive loop and the retry loop
                } else {
                    log("Command rejected: ${message.reason} ${message.detail}")
                    // The lobby says why, until the next lobby news.
                    mutableRejected.value = message
                }
            }

            is ServerMessage.Lobby -> {
                if (mutableStatus.value == ConnectionStatus.CONNECTED) mutableRejected.value = null
                mutableLobby.value = message
            }

            is ServerMessage.GameStarted -> {
                // Cleared before the new game is published so collectors never see a new game
                // alongside the old result.
                mutableEnded.value = null // a new match clears the previous result
                mutableGame.value = message
            }

            is ServerMessage.State -> {
                // Estimate the server-client clock offset from this sample.
                serverClockOffsetMillis = message.serverTimeMillis - clock()
                mutableState.value = message
            }

            is ServerMessage.GunControl -> {
                mutableGunControl.emit(message)
            }

            is ServerMessage.Ack -> {
                // Ack is cumulative: everything up to and including upToClientSeq is confirmed.
                // Example: pending 5, 6, 7 with an Ack of 6 leaves only 7.
                lock.withLock { pending.removeAll { it.clientSeq <= message.upToClientSeq } }
            }

            is ServerMessage.GameEnded -> {
                mutableEnded.value = message
            }

            is ServerMessage.Positions -> {
                mutablePositions.value = message.players
            }

            is ServerMessage.Pings -> {
                mutablePings.value = message.pings
            }

            is ServerMessage.AdminCode -> {
                mutableAdminCode.value = message.code
            }

            is ServerMessage.AdminClaim -> {
                mutableAdminClaims.emit(message.granted)
            }

            is ServerMessage.ItemResult -> {
                mutableItemResults.emit(message)
            }

            is ServerMessage.Events -> {
                mutableEvents.emit(message)
            }

            is ServerMessage.Library -> {
                mutableLibrary.emit(message.library)
            }

            is ServerMessage.Voice -> {
                mutableTalkers.value = message.talkers
            }

            is ServerMessage.AvatarPicture -> {
                mutablePictures.update { pictures ->
                    val decoded = runCatching { Base64.decode(message.picture) }.getOrNull()
                    // A missing or undecodable picture removes that profile's entry instead of
                    // storing broken bytes.
                    if (decoded == null || decoded.isEmpty()) {
                        pictures - message.profileId
                    } else {
                        pictures + (message.profileId to decoded)
                    }
                }
            }
        }
    }

    /**
     * Makes [message] count from the server's point of view.
     *
     * A new gameId clears the in-match state. Until the numbering is confirmed,
     * the backlog is renumbered to start at lastClientSeq + 1; afterwards events
     * the server already has are dropped. The counter is clamped past
     * lastClientSeq, and whatever is still pending is resent.
     */
    private suspend fun handleWelcome(
        message: ServerMessage.Welcome,
        current: DefaultClientWebSocketSession,
    ) {
        log("Welcome from the server")
        // Compares against the previous welcome's gameId. The very first welcome, when the
        // previous one is null, also counts as a change and resets the match state.
        val gameChanged = mutableWelcome.value?.gameId != message.gameId
        if (gameChanged) resetGame()
        val backlog =
            lock.withLock {
                // The first welcome decides the numbering. Events created offline were numbered
                // from 1 locally, so here they are shifted to follow the server's lastClientSeq,
                // keeping their order, instead of colliding with numbers the server already
                // counted.
                if (!numberingConfirmed) {
                    val renumbered =
                        pending.mapIndexed { index, event ->
                            event.withSeq(message.lastClientSeq + 1 + index)
                        }
                    pending.clear()
                    pending.addAll(renumbered)
                    nextSeq = message.lastClientSeq + 1 + renumbered.size
                    numberingConfirmed = true
                } else {
                    // Once the numbering is confirmed, the local numbers match the server's.
                    // Anything up to lastClientSeq has already arrived and is dropped rather than
                    // resent.
                    pending.removeAll { it.clientSeq <= message.lastClientSeq }
                }
                // Clamps the counter past anything the server already holds, whichever branch ran.
                // Example: after the first welcome with lastClientSeq 40 and three pending events,
                // the events become 41, 42, 43 and nextSeq is 44. On a later welcome with
                // lastClientSeq 50 and nextSeq 44, nextSeq becomes 51, so new events never reuse a
                // number the server has seen.
                if (nextSeq <= message.lastClientSeq) nextSeq = message.lastClientSeq + 1
                // The session is published under the lock only after the welcome. report and
                // sendNow therefore never write to a socket that has not joined yet. Their events
                // simply wait in pending and go out in the backlog below.
                session = current
                pending.toList()
            }
        welcomedSession = current
        mutableRejected.value = null
        mutableWelcome.value = message
        mutableStatus.value = ConnectionStatus.CONNECTED
        log("Joined game ${message.gameId} as GunID ${message.gunId}; resending ${backlog.size} events")
        // The whole remaining backlog goes out in one Report. A failed send is only logged,
        // because the events stay pending until an Ack and are resent after the next welcome.
        if (backlog.isNotEmpty()) trySendMessage(current, ClientMessage.Report(backlog))
    }

    /** Copies an event with a different sequence number (same sealed variant). */
    private fun ClientEvent.withSeq(seq: Long): ClientEvent =
        when (this) {
            is ClientEvent.Hit -> copy(clientSeq = seq)
            is ClientEvent.ShotsFired -> copy(clientSeq = seq)
            is ClientEvent.Reloaded -> copy(clientSeq = seq)
            is ClientEvent.GrenadeAssigned -> copy(clientSeq = seq)
            is ClientEvent.GrenadeHit -> copy(clientSeq = seq)
        }

    /** Clears the in-match state of the previous game. */
    private fun resetGame() {
        mutablePictures.value = emptyMap()
        mutableLobby.value = null
        mutableGame.value = null
        mutableState.value = null
        mutableEnded.value = null
        mutableGunControl.resetReplayCache()
    }

    /** Sends a message, treating failure as "connection lost" (the receive loop will notice). */
    private suspend fun trySendMessage(
        session: DefaultClientWebSocketSession,
        message: ClientMessage,
    ): Boolean =
        try {
            session.send(Frame.Text(fenviZoJson.encodeToString(ClientMessage.serializer(), message)))
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("Send failed: $e")
            false
        }

    companion object {
        /** The WebSocket address of the game server at [host]:[port]. */
        fun urlFor(
            host: String,
            port: Int = DEFAULT_GAME_PORT,
        ): String = "ws://$host:$port/game"

        /** CIO client with WebSockets (5 s ping interval) and a short connect timeout. */
        fun defaultHttpClient(): HttpClient = HttpClient(CIO) {
            install(WebSockets) {
                // Keep-alive pings help an idle dead connection surface as a closed incoming
                // channel, which ends runSession and starts a reconnect.
                pingIntervalMillis = 5.seconds.inWholeMilliseconds
            }
            engine {
                endpoint.connectTimeout = CONNECT_TIMEOUT.inWholeMilliseconds
            }
        }

        /** CIO connect timeout. */
        val CONNECT_TIMEOUT = 3.seconds

        /** Time limit for opening the WebSocket session. */
        val HANDSHAKE_TIMEOUT = 5.seconds
    }
}
