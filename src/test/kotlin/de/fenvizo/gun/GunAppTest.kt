/*
 * Drives the real app through its screens to link blasters. The first test links the simulated
 * blaster from the menu. It then builds the foreground service from the intent the link started
 * and checks that the service sees the same link. The second test checks that the picker remembers
 * the last blaster and that its Bluetooth scan ends when the picker closes. It also checks that
 * the find action sends the linked blaster a command.
 */
package de.fenvizo.gun

import android.Manifest
import android.app.Application
import android.app.Notification
import android.bluetooth.BluetoothManager
import androidx.test.core.app.ApplicationProvider
import de.fenvizo.ui.AppHost
import de.fenvizo.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The blaster link in the real app: picked from the menu, then held by the foreground service it starts. */
@RunWith(RobolectricTestRunner::class)
class GunAppTest {
    @Test
    fun theMenuLinksTheSimulatedBlasterAndTheServiceHoldsIt() {
        AppHost.start()
        Screen.click("Connect blaster")
        AppHost.waitForText("USE SIMULATED BLASTER")
        Screen.click("USE SIMULATED BLASTER")
        AppHost.waitForText("Ready")
        // Passing the screen's texts as the message shows what was on screen if the check fails.
        assertTrue(Screen.texts().toString(), Screen.texts().containsAll(listOf("CURRENT BLASTER", "SIMULATION")))

        // The link asked for the service; the service Hilt builds sees the same link and stays in the foreground.
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedService
        assertEquals(GunConnectionService::class.java.name, started.component?.className)
        // Robolectric only records started services, so the test builds this one from the recorded
        // intent. startCommand passes flags 0 and start id 1.
        val controller = Robolectric.buildService(GunConnectionService::class.java, started).create().startCommand(0, 1)
        Screen.settle()
        val service = controller.get()
        assertEquals(GunStatus.READY, service.gun.state.value.status)
        assertFalse(service.game.state.value.joined)
        assertFalse(shadowOf(service).isStoppedBySelf)
        assertFalse(shadowOf(service).isForegroundStopped)
        val shown = shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT)
        assertEquals("SRG1_0000000000000001", shown?.toString())
    }

    @Test
    fun thePickerShowsTheLastBlasterStopsItsScanWhenClosedAndFindsTheLinkedBlaster() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val store = GunStore(context)
        // Saving a blaster before the app starts lets the picker show it as the last one.
        store.lastGun = SavedGun("00:11:22:33:44:55", "SRG1_0123456789ABCDEF")
        val app = AppHost.start()
        Screen.click("Connect blaster")
        AppHost.waitForText("No blaster connected")
        assertTrue(Screen.texts().toString(), "Last blaster: SRG1_0123456789ABCDEF" in Screen.texts())
        Screen.click("Back")

        // With Bluetooth allowed and on, the picker scans; closing it ends the scan.
        store.lastGun = null
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        Screen.click("Connect blaster")
        AppHost.waitForText("Scanning…")
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size)
        Screen.click("Back")
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())

        // The linked blaster shows its battery; finding it sends it a command.
        Screen.click("Connect blaster")
        Screen.click("USE SIMULATED BLASTER")
        AppHost.waitForText("Voltage 3900 mV")
        // onActivity runs the block against the activity, so the counter is copied out through a
        // local var.
        fun commands(): Int { var n = 0; app.onActivity { n = it.games.gun.state.value.telemetry!!.commandCounter }; return n }
        val before = commands()
        Screen.click("The blaster lights up and beeps so you can find it.")
        // Any change in the command counter is taken to mean that the find command reached the
        // blaster.
        AppHost.waitFor("the blaster found") { _ -> commands() != before }
    }
}
