package de.fenvizo.ui

import de.fenvizo.client.GameClient
import de.fenvizo.simulator.SimulatedPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The game's jobs from the home screen of the real app; hosting runs the app's own server in-process (port 8765, as the app has it). */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    private lateinit var app: AppHost
    private val botScope = CoroutineScope(Dispatchers.IO)

    /** A bot that joins the hosted game the way a second phone does. */
    private fun bot() = SimulatedPlayer("Bot", botScope, GameClient.defaultHttpClient()).also { it.join(GameClient.urlFor("127.0.0.1")) }

    private fun host(button: String) {
        app = AppHost.start()
        app.type("Your name", "Ana")
        app.click(button)
    }

    @After
    fun leave() {
        botScope.cancel()
        app.scenario.onActivity { it.games.leave() }
        app.waitFor("the server stopped") { app.scenario.let { s -> var up = true; s.onActivity { a -> up = a.games.state.value.hosting }; !up } }
        app.finish()
    }

    @Test
    fun joiningByAddressShowsTheLobby() {
        app = AppHost.start()
        app.type("Server address", "127.0.0.1")
        app.click("JOIN")
        app.waitForText("Lobby")
        assertTrue(app.texts().toString(), app.texts().contains("Connecting…"))
    }

    @Test
    fun hostingShowsTheLobbyAsHost() {
        host("HOST A GAME")
        app.waitForText("Your lobby")
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("Ana", "START GAME")))
    }

    @Test
    fun startShowsTheHud() {
        host("HOST A GAME")
        app.waitForText("START GAME")
        app.click("START GAME")
        app.waitForText("Ammo")
        assertTrue(app.texts().toString(), app.texts().contains("Health"))
        assertTrue(app.texts().toString(), app.texts().any { it in listOf("Pistol", "Assault rifle", "Unknown blaster") })
    }

    @Test
    fun theEndShowsTheResultAndTheWinner() {
        host("HOST A GAME")
        val bot = bot()
        app.waitForText("Bot")
        app.click("START GAME")
        app.waitForText("Ammo")
        // The bot is hit by the host until it is down: the host leads with a kill.
        var hostGun = 0
        app.scenario.onActivity { hostGun = it.games.state.value.gunId!!.value }
        app.waitFor("a kill") { _ ->
            runBlocking { bot.client.reportHit(hostGun, weaponId = 0, sensors = 7) }
            var kills = 0
            app.scenario.onActivity { kills = it.games.state.value.me?.kills ?: 0 }
            kills > 0
        }
        app.click("END GAME")
        app.click("YES")
        app.waitForText("Game over")
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("Winner", "Ana")))
    }

    @Test
    fun theGameMasterSeesTheTabletDashboard() {
        host("RUN GAME")
        bot()
        app.waitForText("Bot")
        app.click("START GAME")
        app.waitForText("TIME LEFT")
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("TIME LEFT", "Bot")))
    }
}
