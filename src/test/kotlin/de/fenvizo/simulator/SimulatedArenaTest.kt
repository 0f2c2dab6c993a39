/*
 * Links SimulatedGuns through a SimulatedArena to GunSessions and checks how IR hits are handled.
 * The first test runs a shooter and a target, each with telemetry and an assigned player. It gives
 * the target session an AtomicLong clock that moves only when the test adds to it. Hits reach the
 * test through a channel fed from the target session's events. The second test drives one gun
 * directly: it fills its IR slots, acks one event with an encoded control packet and checks which
 * payloads stay pending.
 */
package de.fenvizo.simulator

import de.fenvizo.protocol.ControlCommand
import de.fenvizo.protocol.IrPayload
import de.fenvizo.protocol.session.GunEvent
import de.fenvizo.protocol.session.GunSession
import de.fenvizo.protocol.session.PlayerAssignment
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** Two SimulatedGuns in one SimulatedArena, each driven by its GunSession. */
class SimulatedArenaTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After
    fun stop() = scope.cancel()

    /**
     * Telemetry runs every 20 ms from before start(), and each player is assigned 30 rounds.
     */
    private suspend fun assigned(gun: SimulatedGun, session: GunSession, gunId: Int, weapon: Int): GunSession {
        scope.launch { gun.runTelemetry(20.milliseconds) }
        session.start()
        session.assignPlayer(PlayerAssignment(gunId, weapon), ammo = 30)
        return session
    }

    @Test
    fun shotHitsTheOtherGunOnceWithinTheDuplicateWindow() = runBlocking {
        withTimeout(10_000) {
            val arena = SimulatedArena()
            val shooter = SimulatedGun("00000000000000A1", arena = arena)
            val target = SimulatedGun("00000000000000B2", arena = arena)
            // The target's clock stays at 0 until the test advances it, so whether a replay falls
            // inside the duplicate window depends only on the test. The shooter's session keeps
            // its default clock.
            val now = AtomicLong()
            val targetSession = GunSession(target, scope, clock = now::get)
            // Unlimited capacity, so the collector's send never suspends.
            val hits = Channel<IrPayload>(Channel.UNLIMITED)
            // UNDISPATCHED runs the collector here up to its first suspension, so it is subscribed
            // before any shot is fired.
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                targetSession.events.filterIsInstance<GunEvent.Hit>().collect { hits.send(it.event.payload) }
            }
            // These ids come back as shooterId 3 and weaponId 4 in the received shot.
            assigned(shooter, GunSession(shooter, scope), gunId = 3, weapon = 4)
            assigned(target, targetSession, gunId = 7, weapon = 8)

            shooter.pullTrigger()
            val shot = hits.receive() as IrPayload.Shot
            assertEquals(3 to 4, shot.shooterId to shot.weaponId)
            // The same telegram again inside the window is dropped; the next shot is not.
            arena.fire(shooter, shot)
            shooter.pullTrigger()
            assertEquals(shot.shotCounter + 1, (hits.receive() as IrPayload.Shot).shotCounter)
            // Moves the target's clock 1,001 ms past the first hit, out of the duplicate window,
            // so the identical telegram is delivered again.
            now.addAndGet(1_001)
            arena.fire(shooter, shot)
            assertEquals(shot, hits.receive())
            // Every event is acknowledged, so the gun clears its IR slots.
            while (target.currentTelemetry.irEvents.isNotEmpty()) delay(20)
        }
    }

    @Test
    fun fullSlotsDropTheOldestPendingHitAfterAnAck() = runBlocking {
        val gun = SimulatedGun("00000000000000C3")
        // Four shots that differ only in shooterId, from 1 to 4.
        val hits = (1..4).map { IrPayload.shot(shooterId = it, weaponId = 0, shotCounter = 0) }
        gun.receive(hits[0])
        gun.receive(hits[1])
        // The phone acks the first hit (event counter 1); two more arrive.
        gun.writeControl(ControlCommand(gunId = 5, weaponType = 0, irAck = 1).encode(packetCounter = 1, commandCounter = 1))
        gun.receive(hits[2])
        gun.receive(hits[3])
        // Hit 0 is cleared by the ack, and hit 1, still pending, is pushed out when the slots
        // fill. Hits 2 and 3 remain, in arrival order.
        assertEquals(hits.drop(2), gun.currentTelemetry.irEvents.map { it.payload })
    }
}
