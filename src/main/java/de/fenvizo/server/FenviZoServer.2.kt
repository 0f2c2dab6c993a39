package de.fenvizo.server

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
import io.ktor.server.websocket.webSocket
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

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

        webSocket("/game") { server.handleSession(this) }
        webSocket("/voice") { server.handleVoice(this) }

        // The /map route exists only when mapDir is set.
        server.mapDir?.let { dir -> staticFiles("/map", dir) }
    }
}

/** Starts a CIO server hosting [this] on [port]. */
fun FenviZoServer.start(port: Int = DEFAULT_PORT): EmbeddedServer<*, *> =
    embeddedServer(CIO, port) { fenviZoModule(this@start) }.start(wait = false)
