/*
 * Tests GunSession against a SimulatedGun whose telemetry loop runs beside the session. The tests
 * cover reading the gun's identity and telemetry, sending commands that show up in later
 * telemetry, giving up on commands the gun never answers, and refusing packets of the wrong size.
 * Every coroutine started here lives in one supervised scope, which is cancelled after each test.
 * Each test body also runs under a ten-second timeout, so a hung await fails the test rather than
 * blocking the run.
 */
package de.fenvizo.protocol.session

import de.fenvizo.protocol.FenviZoWeapons
import de.fenvizo.protocol.GunIdentity
import de.fenvizo.protocol.GunModel
import de.fenvizo.protocol.HardwareId
import de.fenvizo.protocol.MalformedPacketException
import de.fenvizo.protocol.Telemetry
import de.fenvizo.simulator.SimulatedGun
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** GunSession over a SimulatedGun that sends telemetry every 20 ms. */
class GunSessionTest {
    /**
     * With a SupervisorJob, a failing child coroutine does not cancel its siblings, so the
     * session's coroutines and the simulator's telemetry loop fail independently;
     * Dispatchers.Default runs them off the runBlocking thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After
    fun stop() = scope.cancel()

    /**
     * runBlocking holds the JUnit thread until the block finishes, and withTimeout cancels it
     * after 10 000 ms with a TimeoutCancellationException, which fails the test.
     */
    private fun timed(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(10_000, block) }

    private suspend fun started(gun: SimulatedGun, session: GunSession): GunSession {
        // The telemetry loop is launched without waiting, so it runs concurrently with
        // session.start() below.
        scope.launch { gun.runTelemetry(20.milliseconds) }
        session.start()
        // Returning the session lets a test construct and start it in one expression.
        return session
    }

    @Test
    fun sessionReadsDecodesAndCommandsTheGun() = timed {
        val gun = SimulatedGun("00000000CAFE0001")
        val session = GunSession(gun, scope)
        val events = Channel<GunEvent>(Channel.UNLIMITED)
        // UNDISPATCHED runs the collector up to its first suspension at once, so it is subscribed
        // before the gun starts and cannot miss the trigger and reload events below.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { session.events.collect { events.send(it) } }
        started(gun, session)
        val identity = GunIdentity(9999, HardwareId("00000000CAFE0001"), GunModel.Rifle, 0, 0)
        // Identity and telemetry are already filled once started() returns, so no waiting is
        // needed here.
        assertEquals(identity, session.identity.value)
        assertEquals(3900, session.telemetry.value!!.batteryMillivolts)

        // assignPlayer returns true only once the gun has confirmed; the very next telemetry value
        // then carries gunId 5 and ammo 30.
        assertTrue(session.assignPlayer(PlayerAssignment(gunId = 5, weaponType = 4), ammo = 30))
        assertEquals(5 to 30, session.telemetry.value!!.let { it.gunId to it.ammo })
        gun.pullTrigger()
        gun.pressReload()
        // The events arrive in the order the gun produced them, trigger before reload.
        assertEquals(listOf(GunEvent.TriggerPressed, GunEvent.ReloadPressed), listOf(events.receive(), events.receive()))

        assertTrue(session.selectWeapon(6))
        assertEquals(6, session.telemetry.value!!.byte16)
        // reload runs in a child coroutine so the test can watch telemetry meanwhile: first a
        // value with isReloading set must appear, then reload returns true after its 100 ms,
        // leaving ammo 24 and isReloading false.
        val reload = async { session.reload(ammo = 24, duration = 100.milliseconds) }
        session.telemetry.first { it!!.isReloading }
        assertTrue(reload.await())
        assertEquals(24 to false, session.telemetry.value!!.let { it.ammo to it.isReloading })

        // Writing the Rifle's weapons leaves keys 4 to 7 in the gun's config; the CRC goes from 0
        // to a non-zero value, and the session's identity picks up the new CRC.
        val result = session.writeConfig(FenviZoWeapons.forModel(identity.model))
        assertEquals(setOf(4, 5, 6, 7), gun.config.keys)
        assertTrue(result.complete)
        assertEquals(0L, result.crcBefore)
        assertNotEquals(0L, result.crcAfter)
        assertEquals(session.identity.value!!.configCrc, result.crcAfter)
    }

    @Test
    fun commandTheGunNeverEchoesIsNotConfirmed() = timed {
        val gun = SimulatedGun("00000000CAFE0002")
        // A short command timeout and few attempts keep the unanswered case quick, so assignPlayer
        // returns false well inside the test timeout.
        val session = started(gun, GunSession(gun, scope, commandTimeout = 50.milliseconds, maxAttempts = 3))
        // Set only after started() has returned, so only the commands that follow go unanswered.
        gun.respondsToCommands = false
        assertFalse(session.assignPlayer(PlayerAssignment(gunId = 5, weaponType = 4), ammo = 30))
        // The simulator's own telemetry still reads gunId 0, so the refused command had no effect
        // on the gun.
        assertEquals(0, gun.currentTelemetry.gunId)
    }

    @Test
    fun commandCountersWrapPastFifteen() = timed {
        val gun = SimulatedGun("00000000CAFE0003")
        val session = started(gun, GunSession(gun, scope))
        assertTrue(session.assignPlayer(PlayerAssignment(gunId = 5, weaponType = 0), ammo = 30))
        // One assignPlayer and sixteen selectWeapon calls make seventeen commands in a row, each
        // of which must be confirmed; weapons cycle as weapon % 12, so the last is 16 % 12 = 4.
        for (weapon in 1..16) assertTrue(session.selectWeapon(weapon % 12))
        assertEquals(4, session.telemetry.value!!.byte16)
    }

    @Test
    fun packetsOfTheWrongSizeAreMalformed() {
        // Both decoders refuse a byte array of the wrong length with MalformedPacketException
        // instead of reading fields from it.
        assertThrows(MalformedPacketException::class.java) { Telemetry.decode(ByteArray(19)) }
        assertThrows(MalformedPacketException::class.java) { GunIdentity.decode(ByteArray(21)) }
    }
}
