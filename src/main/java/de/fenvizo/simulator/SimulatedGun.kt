package de.fenvizo.simulator

import de.fenvizo.protocol.ButtonCounters
import de.fenvizo.protocol.ControlAction
import de.fenvizo.protocol.ControlCommand
import de.fenvizo.protocol.GunFlags
import de.fenvizo.protocol.GunIdentity
import de.fenvizo.protocol.GunModel
import de.fenvizo.protocol.HardwareId
import de.fenvizo.protocol.IrEvent
import de.fenvizo.protocol.IrPayload
import de.fenvizo.protocol.Telemetry
import de.fenvizo.protocol.session.BlasterTransport
import java.util.zip.CRC32
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Software gun that speaks the wire protocol: it emits telemetry, applies
 * whatever control commands the app sends, and exposes test-side controls
 * for pulling the trigger, pressing reload and reporting received hits.
 *
 * Thread-safe: a single lock guards the model state; [telemetry] emission
 * happens outside the lock (SharedFlow is itself thread-safe).
 */
class SimulatedGun(
    val hardwareId: String,
    val model: GunModel = GunModel.Rifle,
    private val arena: SimulatedArena? = null,
) : BlasterTransport {

    private val lock = Any()
    private val telemetryFlow = MutableSharedFlow<ByteArray>(
        replay = 0,
        extraBufferCapacity = 64,
    )

    override val telemetry: SharedFlow<ByteArray> = telemetryFlow.asSharedFlow()

    /** When false, the gun ignores control commands (dropped BLE link). */
    @Volatile
    var respondsToCommands: Boolean = true

    private val configEntries = sortedMapOf<Int, ByteArray>()

    private var gunId = 0
    private var weaponType = 0
    private var ammo = 0
    private var reloading = true
    private var triggerPresses = 0
    private var reloadPresses = 0
    private var shotCounter = 0
    private var eventCounter = 0
    private var packetCounter = 0
    private var lastCommandCounter = 0
    private var lastControlPacket = -1
    private val eventSlots = arrayOfNulls<IrEvent>(2)

    init {
        // Register with the arena so it can route shots and hits.
        arena?.register(this)
    }

    /** Copy of the config entries written so far, keyed by tag. */
    val config: Map<Int, ByteArray>
        get() = synchronized(lock) { configEntries.toMap() }

    /** Name the BLE scanner would see (prefix + hardware id). */
    val advertisedName: String get() = "SRG1_$hardwareId"

    /** Telemetry as it would be reported right now. */
    val currentTelemetry: Telemetry
        get() = synchronized(lock) { snapshot() }

    /** CRC over the stored config entries; 0 when none are stored. */
    private fun configCrc(): Long = synchronized(lock) {
        if (configEntries.isEmpty()) {
            0L
        } else {
            val crc = CRC32()
            configEntries.forEach { (key, value) ->
                // Both bytes of the 2-byte tag, low byte first as it is written.
                crc.update(key and 0xFF)
                crc.update(key ushr 8)
                crc.update(value)
            }
            crc.value
        }
    }

    // --- BlasterTransport ---

    override suspend fun readIdentity(): ByteArray {
        return GunIdentity(
            firmwareVersion = FIRMWARE_VERSION,
            hardwareId = HardwareId(hardwareId),
            model = model,
            configCrc = configCrc(),
            0,
        ).encode()
    }

    override suspend fun writeConfig(entry: ByteArray) {
        // An entry is a 2-byte little-endian tag, a 1-byte length, then exactly that many value
        // bytes; trailing or missing bytes are rejected.
        require(entry.size >= 3 && entry.size == 3 + (entry[2].toInt() and 0xFF)) {
            "Malformed config entry"
        }
        val key = (entry[0].toInt() and 0xFF) or
            ((entry[1].toInt() and 0xFF) shl 8)
        synchronized(lock) { configEntries[key] = entry.copyOfRange(3, entry.size) }
    }

    override suspend fun writeControl(packet: ByteArray) {
        if (!respondsToCommands) return
        val decoded = ControlCommand.decode(packet)
        val shouldFire = synchronized(lock) {
            // Repeats carry an identical packet counter — ignore them.
            if (decoded.packetCounter == lastControlPacket) return
            lastControlPacket = decoded.packetCounter
            // A new packet with an unchanged command counter updates the packet counter but
            // applies nothing, fires nothing and publishes nothing.
            if (decoded.commandCounter == lastCommandCounter) return
            lastCommandCounter = decoded.commandCounter
            apply(decoded.command)
            ControlAction.SHOOT in decoded.command.actions
        }
        // Firing happens after the lock is released because the arena may call back into receive()
        // on this gun; app-ordered shots never consume ammo.
        if (shouldFire) fire(consumeAmmo = false)
        publish()
    }

    // --- Test-side triggers ---

    /** The user pulls the trigger for one shot. */
    fun pullTrigger() {
        synchronized(lock) { triggerPresses++ }
        fire(consumeAmmo = true)
        publish()
    }

    /** The user presses the reload button. */
    fun pressReload() {
        synchronized(lock) { reloadPresses++ }
        publish()
    }

    /** Deliver an IR hit to this gun (as if fired from the arena). */
    fun receive(payload: IrPayload, sensors: Int = SENSOR_FRONT) {
        synchronized(lock) {
            // The counter wraps at 16, so with only two slots an ack by counter still picks out
            // one pending event; 15 is followed by 0.
            eventCounter = (eventCounter + 1) and 0x0F
            val event = IrEvent(payload, eventCounter, sensors)
            // With slots [A, B] full and C arriving, A is dropped and the slots become [B, C].
            val free = eventSlots.indexOfFirst { it == null }
            if (free >= 0 && eventSlots[1] == null) eventSlots[free] = event
            else {
                // Slots are full, or only slot 0 was acked: the older pending event moves to slot 0
                // (the oldest is overwritten when full) and the new one goes last.
                eventSlots[0] = eventSlots[1]
                eventSlots[1] = event
            }
        }
        publish()
    }

    /** Emit telemetry periodically, every [period] (100 ms by default). */
    suspend fun runTelemetry(period: Duration = 100.milliseconds) {
        while (true) {
            publish()
            delay(period)
        }
    }

    /** Emits one telemetry packet with the next packet counter. */
    fun publish() {
        val packet = synchronized(lock) {
            // The counter runs 1..15 then 0; every emission, including periodic and idle ones,
            // advances it.
            packetCounter = (packetCounter + 1) and 0x0F
            snapshot().encode()
        }
        // tryEmit never suspends; with no subscribers the packet is dropped, and with 64 packets
        // already buffered it is also lost.
        telemetryFlow.tryEmit(packet)
    }

    // --- Model behavior ---

    private fun apply(command: ControlCommand) {
        gunId = command.gunId
        weaponType = command.weaponType
        val actions = command.actions
        // When START_RELOAD and FINISH_RELOAD arrive together, FINISH wins because it is applied
        // second.
        if (ControlAction.START_RELOAD in actions) reloading = true
        if (ControlAction.FINISH_RELOAD in actions) {
            reloading = false
            ammo = command.ammo
        }
        // Acknowledge received IR: clear the matching slot.
        eventSlots.indices.forEach { slot ->
            val event = eventSlots[slot]
            // An irAck that matches no pending event clears nothing.
            if (event != null && event.eventCounter == command.irAck) {
                eventSlots[slot] = null
            }
        }
        if (ControlAction.SYNC in actions) {
            // SYNC runs after the ack, so every pending event is cleared whatever irAck says.
            eventSlots.fill(null)
        }
    }

    private fun fire(consumeAmmo: Boolean) {
        val payload = synchronized(lock) {
            // This return also skips the arena call, so an unpaired gun never fires, even on an
            // app SHOOT command.
            if (gunId == 0) return // never paired: gun emits nothing
            if (consumeAmmo) {
                // A trigger pull with no ammo or during reload still counts as a press and still
                // publishes, but emits no shot.
                if (reloading || ammo == 0) return
                ammo--
            }
            // The shot counter cycles 1..7 then 0, so it fits in 3 bits.
            shotCounter = (shotCounter + 1) and 0x07
            IrPayload.shot(
                shooterId = gunId,
                weaponId = weaponType,
                shotCounter = shotCounter,
            )
        }
        // Shots are handled by the arena, outside the model lock (a hit may
        // deliver events to this very gun). An unrouted shot goes nowhere.
        arena?.fire(this, payload)
    }

    private fun snapshot() = Telemetry(
        packetCounter = packetCounter,
        commandCounter = lastCommandCounter,
        gunId = gunId,
        buttons = 0,
        pressCounters = ButtonCounters(
            trigger = triggerPresses and 0x0F,
            reload = reloadPresses and 0x0F,
            0,
            0,
            0,
            0,
        ),
        batteryMillivolts = BATTERY_MILLIVOLTS,
        irEvents = eventSlots.filterNotNull(),
        ammo = ammo,
        byte15 = if (reloading) GunFlags.RELOAD_MODE else 0,
        byte16 = weaponType,
        byte17 = 0,
    )

    companion object {
        const val FIRMWARE_VERSION = 9999
        /** Sensor mask used by default for hits delivered to this gun. */
        const val SENSOR_FRONT = 2
        const val BATTERY_MILLIVOLTS = 3900
    }
}
