// Stand-in for Nordic's ble-ktx (no.nordicsemi.android:ble-ktx is not served in any version):
// only the suspend() extensions RecoilBleManager calls, built on the real ble library's callbacks.
package no.nordicsemi.android.ble.ktx

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import no.nordicsemi.android.ble.ReadRequest
import no.nordicsemi.android.ble.Request
import no.nordicsemi.android.ble.WriteRequest
import no.nordicsemi.android.ble.callback.FailCallback
import no.nordicsemi.android.ble.data.Data
import no.nordicsemi.android.ble.exception.BluetoothDisabledException
import no.nordicsemi.android.ble.exception.DeviceDisconnectedException
import no.nordicsemi.android.ble.exception.InvalidRequestException
import no.nordicsemi.android.ble.exception.RequestFailedException

/** Enqueues the read and returns the value read; fails with the library's exceptions. */
suspend fun ReadRequest.suspend(): Data = suspendCancellableCoroutine { continuation ->
    with { _, data -> continuation.resume(data) }
        .fail { _, status -> continuation.resumeWithException(failure(this, status)) }
        .invalid { continuation.resumeWithException(InvalidRequestException(this)) }
        .enqueue()
}

/** Enqueues the write and returns the data sent once the device has acknowledged it. */
suspend fun WriteRequest.suspend(): Data = suspendCancellableCoroutine { continuation ->
    with { _, data -> continuation.resume(data) }
        .fail { _, status -> continuation.resumeWithException(failure(this, status)) }
        .invalid { continuation.resumeWithException(InvalidRequestException(this)) }
        .enqueue()
}

private fun failure(request: Request, status: Int): Exception = when (status) {
    FailCallback.REASON_DEVICE_DISCONNECTED -> DeviceDisconnectedException()
    FailCallback.REASON_BLUETOOTH_DISABLED -> BluetoothDisabledException()
    else -> RequestFailedException(request, status)
}
