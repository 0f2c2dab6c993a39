package de.fenvizo.gun

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import dagger.hilt.android.qualifiers.ApplicationContext
import de.fenvizo.R
import de.fenvizo.protocol.GunAdvertisement
import de.fenvizo.protocol.RecoilGatt
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Scans for blasters over BLE: devices advertising the blaster service whose name is a game
 * firmware name (`SRG1_…`).
 */
class GunScanner @Inject constructor(@param:ApplicationContext private val context: Context) {

    /** The blasters found so far, strongest signal first; fails when Bluetooth is off. */
    @SuppressLint("MissingPermission")
    fun scan(): Flow<List<FoundGun>> = callbackFlow {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        // A missing or disabled adapter fails collection with the bluetooth_off message.
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
            ?: throw IllegalStateException(context.getString(R.string.bluetooth_off))
        // Keyed by address, so a blaster seen again updates its entry with the newest signal
        // strength rather than appearing twice.
        val found = linkedMapOf<String, FoundGun>()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // The name comes from the advertisement itself; reading the device name needs
                // the connect permission.
                val name = result.scanRecord?.deviceName ?: return
                if (GunAdvertisement.parse(name) !is GunAdvertisement.Game) return
                found[result.device.address] = FoundGun(result.device.address, name, result.rssi)
                // Each result sends the whole sorted list, so a snapshot dropped by a full buffer
                // is made up by the next one.
                trySend(found.values.sortedByDescending { it.rssi })
            }

            override fun onScanFailed(errorCode: Int) {
                close(IllegalStateException("BLE scan failed: $errorCode"))
            }
        }
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(FILTERS, settings, callback)
        // Stops the scan when the collector cancels or the flow closes after a scan failure.
        awaitClose { scanner.stopScan(callback) }
    }

    private companion object {
        /** The service id as a 16-bit UUID on the Bluetooth base, and as the full service UUID. */
        val SHORT_SERVICE: UUID =
            UUID.fromString("0000%04X-0000-1000-8000-00805F9B34FB".format(RecoilGatt.ADVERTISED_SERVICE_ID))
        /**
         * A result is reported when any one filter matches, so a blaster advertising either UUID
         * form is found.
         */
        val FILTERS = listOf(SHORT_SERVICE, RecoilGatt.SERVICE).map {
            ScanFilter.Builder().setServiceUuid(ParcelUuid(it)).build()
        }
    }
}
