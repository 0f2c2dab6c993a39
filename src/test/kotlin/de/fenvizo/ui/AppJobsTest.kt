/*
 * Launches the real MainActivity through AppHost and drives it only through Screen's typing,
 * clicking and text queries. AppHost.waitFor keeps polling while network threads work. Hosted
 * games run on the app's own server, and a SimulatedPlayer on Dispatchers.IO joins them. The last
 * test instead starts a TestHost on 8765 and lets the app join that. @After cancels the bots and
 * then calls AppHost.leave(app), which waits until the app reports it is no longer hosting, so
 * each test has to assign app.
 */
package de.fenvizo.ui

import androidx.test.core.app.ActivityScenario
import de.fenvizo.MainActivity
import de.fenvizo.client.GameClient
import de.fenvizo.server.GameServer
import de.fenvizo.server.TestHost
import de.fenvizo.shared.ClientMessage
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.ProfileId
import de.fenvizo.simulator.SimulatedPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The game's jobs from the home screen of the real app; hosting runs the app's own server in-process (port 8765, as the app has it). */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    /**
     * Set by each test and read by leave().
     */
    private lateinit var app: ActivityScenario<MainActivity>
    private val botScope = CoroutineScope(Dispatchers.IO)

    /** A bot that joins the hosted game the way a second phone does. */
    private fun bot() = SimulatedPlayer("Bot", botScope, GameClient.defaultHttpClient()).also { it.join(GameClient.urlFor("127.0.0.1")) }

    private fun host(button: String) {
        app = AppHost.start()
        // Text field 0 takes the player name; the join tests type the address into field 1.
        Screen.type("Ana", index = 0)
        Screen.click(button)
    }

    @After
    fun leave() {
        botScope.cancel()
        AppHost.leave(app)
    }

    @Test
    fun joiningByAddressShowsTheLobby() {
        app = AppHost.start()
        Screen.type("127.0.0.1", index = 1)
        Screen.click("JOIN")
        AppHost.waitForText("Lobby")
        // The lobby is already shown while the connection is still pending.
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Connecting…"))
    }

    @Test
    fun hostingShowsTheLobbyAsHost() {
        host("HOST A GAME")
        AppHost.waitForText("Your lobby")
        assertTrue(Screen.texts().toString(), Screen.texts().containsAll(listOf("Ana", "START GAME")))
    }

    @Test
    fun startShowsTheHud() {
        host("HOST A GAME")
        // The wait ensures the button exists before it is clicked.
        AppHost.waitForText("START GAME")
        Screen.click("START GAME")
        AppHost.waitForText("Ammo")
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Health"))
        // Any one of the three weapon names is accepted.
        assertTrue(Screen.texts().toString(), Screen.texts().any { it in listOf("Pistol", "Assault rifle", "Unknown blaster") })
    }

    @Test
    fun theEndShowsTheResultAndTheWinner() {
        host("HOST A GAME")
        val bot = bot()
        AppHost.waitForText("Bot")
        Screen.click("START GAME")
        AppHost.waitForText("Ammo")
        // The bot is hit by the host until it is down: the host leads with a kill.
        var hostGun = 0
        // The gun id comes from the game's welcome; !! requires that it is set once the HUD shows.
        app.onActivity { hostGun = it.games.state.value.gunId!!.value }
        AppHost.waitFor("a kill") { _ ->
            runBlocking { bot.client.reportHit(hostGun, weaponId = 0, sensors = 7) }
            var kills = 0
            app.onActivity { kills = it.games.state.value.me?.kills ?: 0 }
            kills > 0
        }
        Screen.click("END GAME")
        // END GAME asks for confirmation first.
        Screen.click("YES")
        AppHost.waitForText("Game over")
        assertTrue(Screen.texts().toString(), Screen.texts().containsAll(listOf("Winner", "Ana")))
    }

    @Test
    fun theLinkedBlasterShootsUnderTheGamesGunId() {
        app = AppHost.start()
        // The blaster starts with a stale id, so the test can see it switch to the game's id.
        app.onActivity { it.games.gun.setPlayerId(9) } // the id an earlier game gave
        Screen.click("Connect blaster")
        Screen.click("USE SIMULATED BLASTER")
        AppHost.waitForText("Ready")
        Screen.click("Back")
        Screen.type("Ana", index = 0)
        Screen.click("HOST A GAME")
        val bot = bot()
        AppHost.waitForText("Bot")
        Screen.click("START GAME")
        AppHost.waitForText("Ammo")
        // The simulated blaster fires under the welcome's gun id, so the bot's hits by it credit this player.
        var gunId = 0
        var shooter = 0
        app.onActivity { gunId = it.games.state.value.gunId!!.value }
        AppHost.waitFor("the game's gun id on the blaster") { _ ->
            app.onActivity { shooter = it.games.gun.state.value.telemetry?.gunId ?: 0 }
            shooter == gunId
        }
        AppHost.waitFor("a kill") { _ ->
            runBlocking { bot.client.reportHit(shooter, weaponId = 0, sensors = 7) }
            var kills = 0
            app.onActivity { kills = it.games.state.value.me?.kills ?: 0 }
            kills > 0
        }
    }

    /** A tablet runs a game as game master by itself; its dashboard's one header button ends the game. */
    @Test
    @Config(qualifiers = "sw640dp-w1024dp-h640dp")
    fun theGameMasterSeesTheTabletDashboard() {
        app = AppHost.start()
        // No hosting click is needed here: on this tablet configuration the bot can join right
        // after launch.
        bot()
        AppHost.waitForText("Bot")
        Screen.click("START GAME")
        AppHost.waitForText("TIME LEFT")
        assertTrue(Screen.texts().toString(), Screen.texts().containsAll(listOf("TIME LEFT", "Bot", "END GAME")))
        val end = Screen.layoutOf("END GAME")
        // One line with no visual overflow means the label fits its button.
        assertTrue("END GAME is cut", end.lineCount == 1 && !end.hasVisualOverflow)
        Screen.click("END GAME")
        Screen.click("YES")
        AppHost.waitForText("Game over")
    }

    /** A player who joined another host's game leaves from the HUD's one button. */
    @Test
    fun aJoinedPlayerLeavesFromTheHud() {
        // The server is on 8765 so the app's join reaches it, and profile "host" is set as its
        // host, which lets that peer start the game.
        TestHost(GameServer("g1", System::currentTimeMillis, hostProfileId = ProfileId("host")), listenPort = 8765).use { server ->
            val host = runBlocking { server.join("host") }
            // Reads and discards every message to the host peer until botScope is cancelled.
            botScope.launch { while (true) host.next() }
            app = AppHost.start()
            Screen.type("127.0.0.1", index = 1)
            Screen.click("JOIN")
            // The app is in the lobby once the host's name appears.
            AppHost.waitForText("host")
            runBlocking { host.send(ClientMessage.StartGame(GameProfile("Free for all", "ffa"))) }
            AppHost.waitForText("Ammo")
            // A joined player's HUD offers LEAVE and no END GAME.
            assertTrue(Screen.texts().toString(), "LEAVE" in Screen.texts() && "END GAME" !in Screen.texts())
            Screen.click("LEAVE")
            Screen.click("YES")
            // The home screen's hosting button shows that the app left the game.
            AppHost.waitForText("HOST A GAME")
        }
    }
}
