/*
 * Exercises GunRepository against its simulated blaster, covering connecting, shots, hits,
 * reloads, weapon changes, config writes and pausing. It also covers forgetting a blaster and
 * restoring a remembered one over Bluetooth LE. Each test links with ready, then either waits on
 * gun.state with first or collects gun.gameEvents through events. Both kinds of wait are bounded
 * by await's ten-second timeout. Collectors start undispatched before the action that triggers
 * them, and @After forgets the blaster so that no link or saved blaster remains.
 */
package de.fenvizo.gun

import android.app.Application
import android.bluetooth.BluetoothManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import de.fenvizo.protocol.GunModel
import de.fenvizo.settings.SettingsStore
import de.fenvizo.shared.Weapon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The blaster link through the real classes, built as GunRepository_Factory does. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GunRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val store = GunStore(context)
    private val gun = GunRepository(context, store, GameFeedback(context, SettingsStore(context)))

    @After
    fun closeLink() = gun.forgetGun()

    /**
     * withTimeout inside runBlocking makes a hung wait fail the test with a timeout exception
     * after ten seconds instead of blocking forever.
     */
    private fun <T> await(block: suspend CoroutineScope.() -> T): T = runBlocking { withTimeout(10_000) { block() } }

    /** Links the simulated blaster and waits until its player is assigned. */
    private fun ready(): GunState = await {
        gun.connectSimulated()
        // The test goes on only once the status is READY and a battery reading is present.
        gun.state.first { it.status == GunStatus.READY && it.battery != null }
    }

    /** The next [count] game events after [action]. */
    private fun events(count: Int, action: () -> Unit): List<GunGameEvent> = await {
        // UNDISPATCHED runs the collector up to its first suspension right away, so it is
        // subscribed before action emits anything.
        val events = async(start = CoroutineStart.UNDISPATCHED) { gun.gameEvents.take(count).toList() }
        action()
        events.await()
    }

    @Test
    fun simulatedBlasterConnectsWithIdentityAndBatteryAndStartsTheLinkService() {
        val state = ready()
        assertEquals(LinkType.SIMULATED, state.link)
        assertEquals(GunModel.Rifle, state.identity?.model)
        assertEquals("0000000000000001", state.identity?.hardwareId?.hex)
        assertEquals("de.fenvizo.gun.GunConnectionService", shadowOf(context).nextStartedService.component?.className)
    }

    @Test
    fun triggerPullFiresOneShot() {
        ready()
        await {
            val shot = async(start = CoroutineStart.UNDISPATCHED) { gun.shots.first() }
            val event = async(start = CoroutineStart.UNDISPATCHED) { gun.gameEvents.first() }
            gun.simulatePullTrigger()
            shot.await()
            assertEquals(GunGameEvent.ShotsFired(1), event.await())
        }
    }

    @Test
    fun opponentShotLandsInHitsUnlessHarmless() {
        ready()
        // Shots from shooter 5 count as harmless, so the first simulated shot must produce no hit.
        // The recorded hits below list only shooter 7.
        gun.setHarmlessHit { it == 5 }
        gun.setOpponentShooter { 5 }
        gun.simulateOpponentShot()
        gun.setOpponentShooter { 7 }
        assertEquals(listOf(GunGameEvent.Hit(7, 4, 2)), events(1) { gun.simulateOpponentShot() })
        assertEquals(listOf(7), gun.state.value.hits.map { it.shooterId })
    }

    @Test
    fun reloadTakesRoundsFromTheReserveUntilItIsEmpty() {
        ready()
        repeat(3) { gun.simulatePullTrigger() }
        // Three shots take the magazine from 30 to 27 rounds.
        await { gun.state.first { it.telemetry?.ammo == 27 } }
        gun.updateReserve(2)
        // With 2 rounds in reserve, the reload adds both: 27 + 2 = 29.
        assertEquals(listOf(GunGameEvent.Reloaded(2)), events(1) { gun.simulateReloadButton() })
        await { gun.state.first { it.telemetry?.ammo == 29 } }
        // The reserve is now empty, so the app-side reload reports OutOfReserve instead of
        // reloading.
        assertEquals(listOf(GunGameEvent.OutOfReserve), events(1) { gun.reload() })
    }

    @Test
    fun weaponPresetIsSelectedOnTheBlasterWithoutCountingShots() {
        ready()
        await {
            // This collector starts before the weapon changes. Its first event turning out to be
            // the trigger's ShotsFired(1) shows that neither change emitted a game event.
            val event = async(start = CoroutineStart.UNDISPATCHED) { gun.gameEvents.first() }
            gun.takeWeapon(Weapon.SNIPER) // 30 rounds down to a clip of 5
            gun.state.first { it.telemetry?.byte16 == 5 && it.telemetry?.ammo == 5 }
            gun.selectWeapon(6)
            gun.state.first { it.telemetry?.byte16 == 6 }
            gun.simulatePullTrigger()
            assertEquals(GunGameEvent.ShotsFired(1), event.await())
        }
        assertEquals(6, gun.state.value.weaponType)
    }

    @Test
    fun rewritingWeaponsReportsTheConfigWrite() {
        ready()
        gun.rewriteWeapons()
        val write = await { gun.state.first { it.configWrite != null && !it.writingConfig } }.configWrite!!
        // All four entries are written, and the checksum is zero before the write and non-zero
        // only after it.
        assertEquals(4 to 4, write.written to write.total)
        assertEquals(0L, write.crcBefore)
        assertTrue(write.crcAfter != 0L)
    }

    @Test
    fun forgettingTheBlasterClearsIt() {
        store.lastGun = SavedGun("00:11:22:33:44:55", "SRG1_0123456789ABCDEF")
        ready()
        gun.forgetGun()
        assertEquals(LinkType.NONE, gun.state.value.link)
        assertNull(gun.state.value.identity)
        assertNull(store.lastGun)
    }

    @Test
    fun pausedLinkResumesToTheSameBlaster() {
        ready()
        gun.pause()
        // Pausing keeps the simulated link but drops the status to IDLE, and resume brings it back
        // to READY on that same link.
        assertEquals(LinkType.SIMULATED to GunStatus.IDLE, gun.state.value.link to gun.state.value.status)
        gun.resume()
        assertEquals(LinkType.SIMULATED, await { gun.state.first { it.status == GunStatus.READY } }.link)
    }

    @Test
    fun rememberedBlasterIsRestoredOverBle() {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        store.lastGun = SavedGun("00:11:22:33:44:55", "SRG1_0123456789ABCDEF")
        gun.restoreLastGun()
        // Idling the main looper runs any work queued there before the state is read.
        shadowOf(Looper.getMainLooper()).idle()
        val state = gun.state.value
        assertEquals(LinkType.REAL to "SRG1_0123456789ABCDEF", state.link to state.gunName)
        assertEquals(GunStatus.CONNECTING, state.status)
        // A GATT connection attempt must be recorded for the saved address.
        assertTrue(shadowOf(adapter.getRemoteDevice("00:11:22:33:44:55")).bluetoothGatts.isNotEmpty())
    }
}
