package de.fenvizo.client

import de.fenvizo.shared.DEFAULT_GAME_PORT
import de.fenvizo.shared.VoiceFrames
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * The client's push-to-talk link: a WebSocket to `/voice?profile=<id>` that exchanges voice frames
 * for the whole connection's lifetime.
 *
 * Like [GameClient] it reconnects on its own ([retryDelay] between attempts) until the connection
 * job is cancelled.
 */
class VoiceLink(
    private val profileId: String,
    private val scope: CoroutineScope,
    private val httpClient: HttpClient = GameClient.defaultHttpClient(),
    private val log: (String) -> Unit = {},
    private val retryDelay: Duration = 2.seconds,
) {
    private var connection: Job? = null

    /** The live session, or null while there is none. */
    @Volatile
    private var session: DefaultClientWebSocketSession? = null

    private var seq = 0

    /** Voices arriving for this player. Drops the oldest rather than blocks. */
    private val mutableHeard = MutableSharedFlow<VoiceFrames.Heard>(
        extraBufferCapacity = 32,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val heard: SharedFlow<VoiceFrames.Heard> = mutableHeard.asSharedFlow()

    /** Connect to this host, replacing any earlier connection; the URL is built once. */
    fun connect(host: String) {
        // Cancel first so only one loop ever owns the session.
        connection?.cancel()
        connection = scope.launch { loop(urlFor(host)) }
    }

    fun disconnect() {
        connection?.cancel()
        connection = null
        // Cleared here as well so send() stops at once, without waiting for the cancelled loop to
        // reach its own reset.
        session = null
    }

    /**
     * Send one voice frame to the server. Does nothing while there is no session.
     *
     * A [CancellationException] is rethrown; any other failure is logged and the frame is dropped.
     */
    suspend fun send(packet: ByteArray) {
        // Read the volatile session once, so a concurrent reset cannot swap it between the check
        // and the send.
        val current = session ?: return
        // The counter wraps at 16 bits, so after 65535 the next frame is numbered 0.
        seq = (seq + 1) and 0xffff
        try {
            current.send(Frame.Binary(true, VoiceFrames.toServer(seq, packet)))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("Voice send failed: $e")
        }
    }

    private suspend fun loop(url: String) {
        while (currentCoroutineContext().isActive) {
            try {
                val current = withTimeout(GameClient.HANDSHAKE_TIMEOUT) {
                    httpClient.webSocketSession(url)
                }
                session = current
                log("Voice connected to $url")
                try {
                    for (frame in current.incoming) {
                        // Only binary frames carry voice; text and control frames are skipped.
                        val data = frame as? Frame.Binary ?: continue
                        // tryEmit never suspends; with DROP_OLDEST it always succeeds, so a slow
                        // collector cannot stall reading. Frames that fromServer rejects with null are
                        // dropped.
                        VoiceFrames.fromServer(data.readBytes())?.let { mutableHeard.tryEmit(it) }
                    }
                } finally {
                    // The session runs in the HTTP client's scope: cancelled here however the
                    // reading ends, disconnect and connect included, so it doesn't stay open.
                    current.cancel()
                }
            } catch (e: CancellationException) {
                // Rethrown so cancelling the connection job ends the loop instead of retrying.
                throw e
            } catch (e: Exception) {
                log("Voice connection to $url failed: $e")
            }
            // Reached after the server closes the stream or a failure, so send() drops frames
            // during the retry pause rather than writing to a dead session.
            session = null
            delay(retryDelay)
        }
    }

    private fun urlFor(host: String): String = Companion.urlFor(host, profileId)

    companion object {
        // The port defaults to 8765 when the caller gives none.
        fun urlFor(host: String, profileId: String, port: Int = DEFAULT_GAME_PORT): String =
            "ws://$host:$port/voice?profile=$profileId"
    }
}
