/*
 * Abstracts the link to a blaster. Telemetry arrives as a flow of raw bytes, identity bytes are
 * read on request, and config entries and control packets go out already encoded.
 */
package de.fenvizo.protocol.session

import kotlinx.coroutines.flow.Flow
import no.nordicsemi.android.ble.exception.BluetoothDisabledException
import no.nordicsemi.android.ble.exception.DeviceDisconnectedException
import no.nordicsemi.android.ble.exception.InvalidRequestException
import no.nordicsemi.android.ble.exception.RequestFailedException

interface BlasterTransport {
    val telemetry: Flow<ByteArray>

    suspend fun readIdentity(): ByteArray

    @Throws(
        BluetoothDisabledException::class,
        DeviceDisconnectedException::class,
        InvalidRequestException::class,
        RequestFailedException::class,
    )
    suspend fun writeConfig(entry: ByteArray)

    @Throws(
        BluetoothDisabledException::class,
        DeviceDisconnectedException::class,
        InvalidRequestException::class,
        RequestFailedException::class,
    )
    suspend fun writeControl(packet: ByteArray)
}
