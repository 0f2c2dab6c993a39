/*
 * Tests claiming admin rights over a game this phone did not host. The first test runs a
 * FenviZoServer in Ktor on loopback port 8765 with a Peer as the host phone, which receives the
 * admin codes. The app joins, is refused a wrong code, claims with the right one, asks for a new
 * code and reads it back from the QR code drawn on screen, then claims again by scanning once the
 * host has removed it. The second starts TestHost with an admin store and requireAdmin, so the
 * game only runs after the stored code is typed.
 */
package de.fenvizo.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.client.android.Intents
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import de.fenvizo.FenviZoApp
import de.fenvizo.MainActivity
import de.fenvizo.gun.GunStore
import de.fenvizo.server.FenviZoServer
import de.fenvizo.server.GameServer
import de.fenvizo.server.InMemoryAdminStore
import de.fenvizo.server.Peer
import de.fenvizo.server.TestHost
import de.fenvizo.server.fenviZoModule
import de.fenvizo.shared.ClientMessage
import de.fenvizo.shared.ProfileId
import de.fenvizo.shared.ServerMessage
import de.fenvizo.ui.Screen.click
import de.fenvizo.ui.Screen.settle
import de.fenvizo.ui.Screen.texts
import de.fenvizo.ui.Screen.type
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO as ClientCIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FenviZoApp::class, qualifiers = "w400dp-h2000dp-xhdpi")
class RemoteControlTest {

    /**
     * Codes are shown in groups of three, so 123456 is looked for as 123 456.
     */
    private fun shown(code: String) = code.chunked(3).joinToString(" ") in texts()

    @Test
    fun anAdminClaimsWithTheTypedAndTheScannedCodeAndANewCodeShowsAsQr() {
        // The app joins on its fixed game port; the host's server listens on loopback only.
        val host = ProfileId("host")
        val engine = embeddedServer(CIO, port = 8765, host = "127.0.0.1") {
            // hostProfileId makes the profile id host this game's host, so the Peer saying Hello
            // with it takes that role.
            fenviZoModule(FenviZoServer(GameServer("g1", System::currentTimeMillis, hostProfileId = host), log = {}))
        }.start(wait = false)
        val http = HttpClient(ClientCIO) { install(WebSockets) }
        try {
            // The host's phone is a raw WebSocket session on /game wrapped in Peer, which can wait
            // for a given kind of server message.
            val hostPhone = runBlocking { Peer(http.webSocketSession(host = "127.0.0.1", port = 8765, path = "/game")) }
            runBlocking { hostPhone.send(ClientMessage.Hello(1, host, "Host", "test")) }
            // The host is sent the current admin code.
            val code = runBlocking { hostPhone.await<ServerMessage.AdminCode>().code }
            Screen.launch().use { scenario ->
                val activity = scenario.join()
                settle { "REMOTE CONTROL" in texts() }

                click("REMOTE CONTROL")
                // A wrong code: one more than the right one, wrapping 999999 to 0 and padded to
                // six digits, so 041230 becomes 041231.
                type("%06d".format((code.toInt() + 1) % 1_000_000))
                click("Confirm")
                settle { "Wrong code" in texts() }
                type(code)
                click("Confirm")
                // Once the claim succeeds the app shows the code itself.
                settle { shown(code) }
                click("NEW CODE")
                // Waits for an admin code other than the old one, the one NEW CODE asked for.
                val fresh = runBlocking { hostPhone.await<ServerMessage.AdminCode> { it.code != code }.code }
                settle { shown(fresh) }
                // The QR code decoded from the drawn screen must hold the new code behind the
                // FENVIZO:ADMIN: prefix.
                assertEquals("FENVIZO:ADMIN:$fresh", qrOnScreen(activity))

                // GunStore's profileId is this phone's own profile id, so the host removes the
                // app's admin rights.
                runBlocking { hostPhone.send(ClientMessage.RemoveAdmin(ProfileId(GunStore(activity).profileId))) }
                // Without admin rights the code is no longer shown.
                settle { !shown(fresh) }
                click("REMOTE CONTROL")
                click("SCAN CODE")
                val scan = shadowOf(activity).nextStartedActivityForResult.intent
                // Hands back the scanner's result under Intents.Scan.RESULT with the prefixed
                // code, as a camera scan delivers it.
                shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "FENVIZO:ADMIN:$fresh"))
                settle { shown(fresh) }
                activity.games.leave()
            }
        } finally {
            // The client closes first, then the server stops with no grace period and at most a
            // second to shut down.
            http.close()
            engine.stop(0, 1000)
        }
    }

    @Test
    fun aPhoneJoiningTheServerProgramWithAdminsClaimsAdminAndRunsTheGame() {
        // As server/Main.kt builds it with --admins: no host, the code printed for whoever claims it.
        val admins = InMemoryAdminStore()
        // Listens on the app's port with no host; requireAdmin keeps the game closed until someone
        // claims admin.
        TestHost(GameServer("g1", System::currentTimeMillis, adminStore = admins, requireAdmin = true), listenPort = 8765).use {
            Screen.launch().use { scenario ->
                val activity = scenario.join()
                // One player, this phone, is in and nobody hosts, so Your lobby is absent and
                // REMOTE CONTROL is offered.
                settle { "PLAYERS · 1" in texts() }
                assertTrue(texts().toString(), "REMOTE CONTROL" in texts() && "Your lobby" !in texts())

                click("REMOTE CONTROL")
                // admins.load() returns the code the store holds, the one a claimant must type.
                type(admins.load().code)
                click("Confirm")
                settle { "START GAME" in texts() }
                click("Team deathmatch")
                // Waits for the mode change to come back in the app's state before starting.
                settle { activity.games.state.value.profile?.modeId == "tdm" }
                click("START GAME")
                settle { "Ammo" in texts() }
                click("END GAME")
                click("YES")
                settle { "Game over" in texts() }
                activity.games.leave()
            }
        }
    }

    /** The first screen: a name and the host's address typed in, then JOIN. */
    private fun ActivityScenario<MainActivity>.join(): MainActivity {
        lateinit var activity: MainActivity
        onActivity { activity = it }
        type("Ann", 0)
        // Index 1 is the host address field on the first screen.
        type("127.0.0.1", 1)
        click("JOIN")
        return activity
    }

    /** Reads the QR code the screen shows, as a phone's camera would. */
    private fun qrOnScreen(activity: Activity): String {
        val view = activity.window.decorView
        // Draws the whole window into an ARGB bitmap; the class's native graphics mode makes the
        // drawing produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // TRY_HARDER trades speed for a more thorough search; decode throws when it finds no QR
        // code.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))), mapOf(DecodeHintType.TRY_HARDER to true)).text
    }
}
