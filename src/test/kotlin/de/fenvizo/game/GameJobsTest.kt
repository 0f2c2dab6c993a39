package de.fenvizo.game

import android.app.Application
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import de.fenvizo.client.ConnectionStatus
import de.fenvizo.game.TestApp.Companion.LOOPBACK
import de.fenvizo.game.TestApp.Companion.until
import de.fenvizo.shared.ProfileId
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GameJobsTest {
    private val app = TestApp()
    private val game = app.game

    @After
    fun tearDown() = app.close()

    private fun nsd() = shadowOf(app.context.getSystemService(NsdManager::class.java))

    /** The announcement as NSD holds it. */
    private fun advertised(name: String): NsdServiceInfo = nsd().let {
        it.getRegisteredServiceInfo(it.getRegistrationListener(NsdServiceInfo().apply {
            serviceName = "FenviZo $name"
            serviceType = "_fenvizo._tcp"
        }))!!
    }

    @Test
    fun hostsAGameAsGameMaster() {
        game.host(" Anna ", play = false)
        until("welcomed") { game.state.value.welcomed }
        val state = game.state.value
        assertTrue(app.host.isRunning && state.hosting && state.gameMaster && state.isHost)
        assertEquals(ConnectionStatus.CONNECTED, state.status)
        assertEquals(LOOPBACK, state.serverHost)
        assertTrue(game.serverOnly.value)
        assertEquals(8765, advertised("Anna").port)
    }

    @Test
    fun discoversAnAdvertisedGame() {
        game.host("Anna", play = false)
        until("advertised") { runCatching { advertised("Anna") }.isSuccess }
        game.startDiscovery()
        until("searching") { nsd().getDiscoveryListeners("_fenvizo._tcp").orEmpty().isNotEmpty() }
        // The shadow NSD is the network: it finds the announcement and resolves it to loopback.
        val found = advertised("Anna")
        nsd().getDiscoveryListeners("_fenvizo._tcp")!!.single().onServiceFound(found)
        nsd().getResolveListeners(found)!!.single().onServiceResolved(NsdServiceInfo().apply {
            serviceName = found.serviceName
            serviceType = found.serviceType
            port = found.port
            hostAddresses = listOf(InetAddress.getByName(LOOPBACK))
        })
        until("found") { game.games.value.isNotEmpty() }
        assertEquals(FoundGame("FenviZo Anna", "Anna", LOOPBACK, 8765), game.games.value.single())
    }

    @Test
    fun joinsAGameByAddress() {
        val other = GameHost(app.context, app.offlineMap)
        other.start(ProfileId("host"), 8765)
        try {
            game.join(" $LOOPBACK ", " Ben ", typedByHand = true)
            until("joined") { game.state.value.players.any { it.name == "Ben" } }
            val state = game.state.value
            assertTrue(state.welcomed && !state.hosting && !state.isHost && state.gunId != null)
            assertEquals(LOOPBACK, game.getLastServerHost())
            assertEquals("Ben", game.getPlayerName())
        } finally {
            app.repository.close()
            other.stop()
        }
    }
}
