/*
 * Drives the real app under Robolectric with native graphics to check the avatar picker and the
 * tags in the lobby list. chooseOwnPicture opens the picker and takes the chooser intent the
 * activity started from its shadow. It then feeds back a file URI as that intent's result, so no
 * real chooser runs. The avatar test adds a SimulatedPlayer that joins over loopback and polls its
 * client's lobby and pictures until Ana's choices arrive. The tag test runs its own Ktor WebSocket
 * server on the app's join port, which scripts one Welcome and one Lobby message.
 */
package de.fenvizo.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import de.fenvizo.FenviZoApp
import de.fenvizo.MainActivity
import de.fenvizo.client.GameClient
import de.fenvizo.shared.GunId
import de.fenvizo.shared.Phase
import de.fenvizo.shared.PlayerInfo
import de.fenvizo.shared.ProfileId
import de.fenvizo.shared.ServerMessage
import de.fenvizo.shared.fenviZoJson
import de.fenvizo.simulator.SimulatedPlayer
import de.fenvizo.ui.ComposeTree.texts
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The avatar picker (bundled avatar, own picture from the system's chooser) and the lobby list's tags, in the real app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FenviZoApp::class, qualifiers = "w400dp-h2000dp-xhdpi")
class AvatarTest {

    /** Opens the picker and hands [file] in as the picture chooser's result. */
    private fun chooseOwnPicture(activity: MainActivity, file: File) {
        Screen.click("CHANGE AVATAR")
        Screen.click("OWN PICTURE")
        // Clicking OWN PICTURE starts the chooser for a result; the shadow records that intent,
        // and receiveResult below needs that same intent to route the result back to the request.
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // Hands back RESULT_OK with a file URI as the chosen picture, so the app goes on to read
        // and decode that file.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Lets the app handle the result and recompose before the caller looks at the screen.
        Screen.settle()
    }

    @Test
    fun aPickedAvatarAndAnOwnPictureReachTheOtherPlayersLobby() {
        // The bot's coroutines run on IO threads outside the app's lifecycle, so this scope is
        // cancelled separately once the app is closed.
        val botScope = CoroutineScope(Dispatchers.IO)
        AppHost.start().use { app ->
            lateinit var activity: MainActivity
            // onActivity hands out the running activity, captured here so the test can call into
            // its games repository directly.
            app.onActivity { activity = it }
            Screen.type("Ana", index = 0)
            Screen.click("HOST A GAME")
            AppHost.waitForText("Your lobby")
            // The bot connects to the same loopback URL the app hosts on, so it sees the server's
            // lobby as another phone would.
            val bot = SimulatedPlayer("Bot", botScope, GameClient.defaultHttpClient()).also { it.join(GameClient.urlFor("127.0.0.1")) }
            // Bot showing on Ana's screen means the server has taken the bot into the lobby.
            AppHost.waitForText("Bot")
            // Ana as the bot's client last received her in the lobby; null until such a lobby has
            // arrived.
            fun ana() = bot.client.lobby.value?.players?.firstOrNull { it.name == "Ana" }

            // Picks an avatar in 1..60 that differs from the current one: a current 60 gives 1, a
            // current 7 gives 8. The wait below can therefore only pass after a real change.
            val avatar = activity.games.avatar % 60 + 1
            Screen.click("CHANGE AVATAR")
            // The picker is the newest root; its avatar buttons are the clickable nodes with no
            // text, in order, so avatar n is the (n-1)th of them, and its click action is invoked
            // directly.
            ComposeTree.nodes(Screen.roots().last()).filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.texts().isEmpty() }[avatar - 1]
                .config[SemanticsActions.OnClick].action!!.invoke()
            // Passes only once the server has relayed the new avatar number to the bot's lobby.
            AppHost.waitFor("Ana's avatar at the bot") { ana()?.avatar == avatar }

            // Writes a real 300×200 PNG filled with red into the app's cache, so the chooser
            // result points at an image that decodes.
            val photo = File(activity.cacheDir, "photo.png").apply {
                outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            chooseOwnPicture(activity, photo)
            // The picture has arrived when the bot's pictures map holds an entry under Ana's
            // profile id.
            AppHost.waitFor("Ana's picture at the bot") { bot.client.pictures.value.containsKey(ana()?.profileId) }
            // Leaving stops the server this phone hosts; the wait makes sure it is down before
            // later tests reuse the port.
            activity.games.leave()
            AppHost.waitFor("the server stopped") { !activity.games.state.value.hosting }
        }
        // Stops the bot's coroutines after the app has shut down.
        botScope.cancel()
    }

    @Test
    fun aPictureThatCantBeReadSaysSo() {
        AppHost.start().use { app ->
            lateinit var activity: MainActivity
            app.onActivity { activity = it }
            // A text file named .png is handed in, so decoding fails and the app must report it
            // instead of setting a picture.
            chooseOwnPicture(activity, File(activity.cacheDir, "notes.png").apply { writeText("no picture") })
            AppHost.waitForText("The picture could not be loaded.")
        }
    }

    @Test
    fun theLobbyListTagsYouAdminOfflineAndLeftAsTheServerSays() {
        // One player per tag, in the order the tags are expected: Ana shares gun 1 with the
        // Welcome below, Ben is admin, Cleo is disconnected, Dan has left.
        val players = listOf(
            PlayerInfo(ProfileId("me"), "Ana", GunId(1), connected = true),
            PlayerInfo(ProfileId("b"), "Ben", GunId(2), connected = true, admin = true),
            PlayerInfo(ProfileId("c"), "Cleo", GunId(3), connected = false),
            PlayerInfo(ProfileId("d"), "Dan", GunId(4), connected = false, left = true),
        )
        // Encodes a message with the app's shared JSON setup, as the real server sends it.
        fun frame(message: ServerMessage) = Frame.Text(fenviZoJson.encodeToString(ServerMessage.serializer(), message))
        val server = embeddedServer(CIO, port = 8765, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                webSocket("/game") {
                    // Waits for the client's first message before answering, whatever that message
                    // holds.
                    incoming.receive()
                    // isHost = false keeps the app in the joining role; the lobby that follows is
                    // the only game state it gets.
                    send(frame(ServerMessage.Welcome(1, "g1", GunId(1), isHost = false, lastClientSeq = 0)))
                    send(frame(ServerMessage.Lobby(Phase.LOBBY, players, null)))
                    // Drains incoming frames until the client closes, keeping the session and so
                    // the lobby on screen alive.
                    for (ignored in incoming) Unit
                }
            }
        }.start(wait = false)
        // The finally block stops the server even if the app or an assertion fails, freeing the
        // port.
        try {
            AppHost.start().use { app ->
                Screen.type("127.0.0.1", index = 1)
                Screen.click("JOIN")
                // The lambda gets the screen's texts and passes once all four tags are among them.
                AppHost.waitFor("the tags") { it.containsAll(listOf("YOU", "ADMIN", "OFFLINE", "LEFT")) }
                // Filtering the screen's texts down to the tags keeps their on-screen order, which
                // must follow the players' order from the server; the full text list is the
                // failure message.
                assertEquals(Screen.texts().toString(), listOf("YOU", "ADMIN", "OFFLINE", "LEFT"), Screen.texts().filter { it in listOf("YOU", "ADMIN", "OFFLINE", "LEFT") })
                // Leaves so the app closes its connection before the server stops.
                app.onActivity { it.games.leave() }
            }
        } finally {
            // No grace period, and at most 1000 ms to shut down.
            server.stop(0, 1000)
        }
    }
}
