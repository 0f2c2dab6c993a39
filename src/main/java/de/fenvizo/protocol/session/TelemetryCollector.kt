package de.fenvizo.protocol.session

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each raw telemetry byte array that a flow emits to the session's onTelemetry, one
 * suspending call at a time.
 */
private class TelemetryCollector(
    private val session: GunSession,
) : FlowCollector<ByteArray> {
    override suspend fun emit(value: ByteArray) {
        session.onTelemetry(value)
    }
}
