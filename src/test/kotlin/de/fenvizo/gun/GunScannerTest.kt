/*
 * Feeds three advertisements into Robolectric's LE scanner and checks that GunScanner keeps only
 * the one whose name and service list both fit a game blaster.
 */
package de.fenvizo.gun

import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GunScannerTest {

    /** An advertisement: flags, the 16-bit service list when [service], and the complete name. */
    private fun advertisement(name: String, service: Boolean) =
        byteArrayOf(2, 1, 6) + (if (service) byteArrayOf(3, 3, 0x10, 0x9D.toByte()) else byteArrayOf()) +
            byteArrayOf((name.length + 1).toByte(), 9) + name.toByteArray()

    @Test
    fun scanListsOnlyGameBlastersOfTheService() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        // Only the first entry should pass: the second has another name prefix, and the third
        // lacks the service entry.
        listOf(
            Triple("00:11:22:33:44:55", "SRG1_0123456789ABCDEF", true),
            Triple("00:11:22:33:44:56", "SRB1_ABCDEF", true), // bootloader
            Triple("00:11:22:33:44:57", "SRG1_0123456789ABCDEF", false), // other service
        ).forEach { (address, name, service) ->
            val record = ScanRecord.parseFromBytes(advertisement(name, service))
            // Every result reports a signal strength of -50 and a timestamp of 0, so the found
            // blaster must carry -50.
            shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(adapter.getRemoteDevice(address), record, -50, 0))
        }
        val guns = GunScanner(context).scan().first()
        // The expected list holds only the address, name and signal strength of that one result.
        assertEquals(listOf(FoundGun("00:11:22:33:44:55", "SRG1_0123456789ABCDEF", -50)), guns)
    }
}
