/*
 * Adapts a BleManager connection to BlasterTransport. isRequiredServiceSupported finds the service
 * and caches its characteristics, initialize subscribes to telemetry, and the suspend functions
 * read or write through the cached handles. Notification payloads go into a shared flow with no
 * replay, so a collector sees only packets that arrive after it subscribes. onServicesInvalidated
 * clears the handles, so operations need a fresh service discovery first. Identity, telemetry and
 * control are required, while config is optional.
 */
package de.fenvizo.gun

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.util.Log
import de.fenvizo.protocol.RecoilGatt
import de.fenvizo.protocol.session.BlasterTransport
import de.fenvizo.protocol.toHex
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.ktx.suspend

/**
 * BLE implementation of the [BlasterTransport]: GATT operations and telemetry
 * notifications exposed as a shared flow.
 */
class RecoilBleManager(context: Context) : BleManager(context), BlasterTransport {

    /**
     * tryEmit returns false and drops the packet once 64 packets wait for a slow collector, rather
     * than blocking the callback.
     */
    private val telemetryFlow = MutableSharedFlow<ByteArray>(extraBufferCapacity = 64)
    override val telemetry: SharedFlow<ByteArray> = telemetryFlow.asSharedFlow()

    private var idCharacteristic: BluetoothGattCharacteristic? = null
    private var telemetryCharacteristic: BluetoothGattCharacteristic? = null
    private var controlCharacteristic: BluetoothGattCharacteristic? = null
    private var configCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * VERBOSE makes the library pass all of its messages to log().
     */
    override fun getMinLogPriority(): Int = Log.VERBOSE
    override fun log(priority: Int, message: String) { Log.println(priority, TAG, message) }

    override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
        // Without the service the device is rejected, and initialize is not reached.
        val service = gatt.getService(RecoilGatt.SERVICE) ?: run {
            Log.w(TAG, "RecoilGun service not found")
            return false
        }
        idCharacteristic = service.getCharacteristic(RecoilGatt.CHARACTERISTIC_ID)
        telemetryCharacteristic = service.getCharacteristic(RecoilGatt.CHARACTERISTIC_TELEMETRY)
        controlCharacteristic = service.getCharacteristic(RecoilGatt.CHARACTERISTIC_CONTROL)
        configCharacteristic = service.getCharacteristic(RecoilGatt.CHARACTERISTIC_CONFIG)
        if (configCharacteristic == null) Log.w(TAG, "Config characteristic not found")
        // Config is left out of this check, so a device without it still connects and only
        // writeConfig fails.
        return idCharacteristic != null && telemetryCharacteristic != null && controlCharacteristic != null
    }

    override fun initialize() {
        setNotificationCallback(telemetryCharacteristic).with { _, data ->
            val bytes = data.value ?: return@with
            Log.v(TAG, "Telemetry ${bytes.toHex()}")
            // tryEmit is used because the notification callback is not a coroutine and cannot
            // suspend.
            telemetryFlow.tryEmit(bytes)
        }
        // The callback is registered before notifications are enabled, so the first packets
        // already have a handler.
        enableNotifications(telemetryCharacteristic).enqueue()
        // High priority asks Android for a shorter connection interval, which lowers telemetry
        // latency.
        requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH).enqueue()
    }

    /**
     * Cleared handles keep stale characteristics from a lost connection from being used.
     */
    override fun onServicesInvalidated() {
        idCharacteristic = null; telemetryCharacteristic = null
        controlCharacteristic = null; configCharacteristic = null
    }

    /**
     * Suspends until the read completes. A null value is raised as IllegalStateException.
     */
    override suspend fun readIdentity(): ByteArray =
        readCharacteristic(idCharacteristic).suspend().value ?: error("Empty ID characteristic")

    override suspend fun writeControl(packet: ByteArray) {
        // Write with response: suspends until the write is acknowledged.
        writeCharacteristic(controlCharacteristic, packet, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT).suspend()
    }

    /**
     * Because config is optional, a missing handle fails here at once with a clear message.
     */
    override suspend fun writeConfig(entry: ByteArray) {
        // Same write-with-response handling for the config characteristic.
        val characteristic = configCharacteristic ?: error("Config characteristic not found")
        writeCharacteristic(characteristic, entry, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT).suspend()
    }

    companion object {
        /**
         * Tags both this class's own log lines and the messages forwarded from the library.
         */
        const val TAG = "FenviZo.BLE"
    }
}
