package de.fenvizo.protocol

/** Decoded phone -> gun control packet (mirror of [ControlCommand.encode]). */
data class ControlPacket(
    val packetCounter: Int,
    val commandCounter: Int,
    val command: ControlCommand,
)
