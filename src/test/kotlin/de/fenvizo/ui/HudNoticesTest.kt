package de.fenvizo.ui

import androidx.test.core.app.ActivityScenario
import de.fenvizo.MainActivity
import de.fenvizo.client.GameClient
import de.fenvizo.game.updateProfile
import de.fenvizo.shared.MapPoi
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

/** What the HUD tells during a game hosted from the home screen, with a bot as the second player. */
@RunWith(RobolectricTestRunner::class)
class HudNoticesTest {
    private lateinit var app: ActivityScenario<MainActivity>
    private val botScope = CoroutineScope(Dispatchers.IO)
    /**
     * JUnit makes a new instance per test, so each test has its own bot.
     */
    private val bot = SimulatedPlayer("Bot", botScope, GameClient.defaultHttpClient())

    /** Hosts as Ana with the bot in the lobby; [setUp] may change the game before it starts. */
    private fun start(setUp: () -> Unit = {}) {
        app = AppHost.start()
        Screen.type("Ana", index = 0)
        Screen.click("HOST A GAME")
        // The lobby is up before the bot joins.
        AppHost.waitForText("START GAME")
        bot.join(GameClient.urlFor("127.0.0.1"))
        AppHost.waitForText("Bot")
        setUp()
        Screen.click("START GAME")
        // "Ammo" shows once the HUD is up.
        AppHost.waitForText("Ammo")
    }

    @After
    fun leave() {
        // Bot first, then the app leaves and stops its server.
        botScope.cancel()
        AppHost.leave(app)
    }

    @Test
    fun aScannedHealCodeAtFullHealthShowsTheRefusal() {
        start()
        // Ana is at full health at the start, so the heal is refused.
        app.onActivity { it.games.onScanned("FENVIZO:HEAL") }
        AppHost.waitForText("Health is already full")
    }

    @Test
    fun theBotsAirstrikeAndSonarShowAsIncoming() {
        start()
        // Each loot box adds an extra the bot lacks, so four give it an airstrike and a sonar.
        runBlocking {
            listOf("A", "B", "C", "D").forEach { bot.client.useItem("FENVIZO:LOOTBOX:$it") }
            bot.client.callAirstrike(48.0, 11.0)
            bot.client.useSonar()
        }
        AppHost.waitFor("the strike and the sonar") { "Airstrike incoming!" in it && "Spotted by sonar · Bot" in it }
    }

    @Test
    fun outInATeamGameWithBasesTheHudShowsTheWayBack() {
        start {
            // One base for each team.
            val bases = listOf(MapPoi("FENVIZO:BASE:1", 48.0, 11.0), MapPoi("FENVIZO:BASE:2", 48.001, 11.0))
            app.onActivity { it.games.updateProfile(it.games.hostProfile.copy(modeId = "tdm", pois = bases)) }
            // Waits until the server's state reports team deathmatch before the start.
            AppHost.waitFor("team deathmatch") { _ -> var mode: String? = null; app.onActivity { mode = it.games.state.value.profile?.modeId }; mode == "tdm" }
        }
        // Hit reports need the bot's gun id.
        val botGun = runBlocking { bot.awaitGunId() }
        var client: GameClient? = null
        // Each poll reports one more hit, until Ana is out.
        app.onActivity { client = it.games.client }
        // The host's blaster reports the bot's hits until Ana is out.
        AppHost.waitFor("the way back") { texts ->
            runBlocking { client!!.reportHit(botGun, weaponId = 0, sensors = 7) }
            "Go to your base" in texts
        }
        // The way back continues past "Go to your base".
        assertTrue(Screen.texts().toString(), Screen.texts().containsAll(listOf("then", "Scan the base code")))
    }
}
