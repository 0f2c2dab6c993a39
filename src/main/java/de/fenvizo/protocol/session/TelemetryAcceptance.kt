package de.fenvizo.protocol.session

import de.fenvizo.protocol.ControlSequencer
import de.fenvizo.protocol.Telemetry

/**
 * Works as a predicate on telemetry. It passes only non-null telemetry that the sequencer accepts,
 * and null returns false before the sequencer is asked.
 */
private class TelemetryAcceptance(private val sequencer: ControlSequencer) {
    operator fun invoke(telemetry: Telemetry?): Boolean {
        return telemetry != null && sequencer.isAccepted(telemetry)
    }
}
