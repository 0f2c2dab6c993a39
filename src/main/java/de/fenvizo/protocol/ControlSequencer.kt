package de.fenvizo.protocol

/**
 * Assigns the two counters of the control protocol:
 * - the packet counter increments for every transmitted packet, including retransmits;
 * - the command counter advances once per new command.
 *
 * The gun acknowledges a command by echoing its command counter in telemetry — see [isAccepted].
 */
class ControlSequencer(lastGunCommandCounter: Int) {

    private var packetCounter = 0
    /**
     * Masked to four bits so the first command after construction advances past whatever counter
     * the gun last reported.
     */
    private var commandCounter = lastGunCommandCounter and 0x0F
    private var lastCommand: ControlCommand? = null

    /** The command counter most recently assigned — what telemetry should echo once it is accepted. */
    val currentCommandCounter: Int get() = commandCounter

    /** Assigns the next command counter to [command] and encodes it. */
    fun next(command: ControlCommand): ByteArray {
        // Wraps at 16, so after 15 the next counter is 0; telemetry compares against this masked
        // value.
        commandCounter = (commandCounter + 1) and 0x0F
        lastCommand = command
        return encodeWithNewPacket(command)
    }

    /** Re-sends the last command under a new packet counter, command counter unchanged. */
    fun retransmit(): ByteArray {
        // Throws IllegalStateException if next has never been called.
        val command = checkNotNull(lastCommand) { "Nothing to retransmit" }
        return encodeWithNewPacket(command)
    }

    /** True once [telemetry] echoes the command counter we last assigned. */
    fun isAccepted(telemetry: Telemetry): Boolean =
        lastCommand != null && telemetry.commandCounter == commandCounter

    private fun encodeWithNewPacket(command: ControlCommand): ByteArray {
        // Advanced for retransmits too, so each packet carries a fresh four-bit packet counter
        // while the command counter stays put.
        packetCounter = (packetCounter + 1) and 0x0F
        return command.encode(packetCounter = packetCounter, commandCounter = commandCounter)
    }
}
