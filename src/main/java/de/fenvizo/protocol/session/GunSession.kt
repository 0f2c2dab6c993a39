package de.fenvizo.protocol.session

import de.fenvizo.protocol.ButtonCounters
import de.fenvizo.protocol.ConfigEntry
import de.fenvizo.protocol.ControlAction
import de.fenvizo.protocol.ControlCommand
import de.fenvizo.protocol.ControlSequencer
import de.fenvizo.protocol.GunIdentity
import de.fenvizo.protocol.IrEvent
import de.fenvizo.protocol.IrPayload
import de.fenvizo.protocol.MalformedPacketException
import de.fenvizo.protocol.Telemetry
import de.fenvizo.protocol.toHex
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The command protocol: identity, IR acknowledgement and reliable control commands.
 *
 * Command counter handling lives in [ControlSequencer]; the session owns one
 * sequencer, synchronized to the first telemetry.
 *
 * Commands are strictly serialized ([commandLock]); observers see the
 * telemetry StateFlow and the event flow.
 */
class GunSession(
    private val transport: BlasterTransport,
    private val scope: CoroutineScope,
    private val log: (String) -> Unit = {},
    private val commandTimeout: Duration = 400.milliseconds,
    private val maxAttempts: Int = 5,
    /** Acknowledge every new IR event to the gun. */
    private val acknowledgeHits: Boolean = true,
    /** Shots with the same shooter and shot counter within this window count as duplicates. */
    private val duplicateWindow: Duration = 1.seconds,
    private val clock: () -> Long = System::currentTimeMillis,
    /** Settle time after a config write before rereading the ID. */
    private val configSettle: Duration = 300.milliseconds,
) {
    private val mutableIdentity = MutableStateFlow<GunIdentity?>(null)
    private val mutableTelemetry = MutableStateFlow<Telemetry?>(null)
    private val mutableEvents = MutableSharedFlow<GunEvent>(extraBufferCapacity = 64)
    private val mutablePlayer = MutableStateFlow<PlayerAssignment?>(null)

    /** `null` until the identity has been read. */
    val identity: StateFlow<GunIdentity?> = mutableIdentity.asStateFlow()
    val telemetry: StateFlow<Telemetry?> = mutableTelemetry.asStateFlow()
    val events: SharedFlow<GunEvent> = mutableEvents.asSharedFlow()

    val player: StateFlow<PlayerAssignment?> = mutablePlayer.asStateFlow()

    // Synchronized to the gun's command counter by the first telemetry; null until then.
    @Volatile
    private var sequencer: ControlSequencer? = null
    private val commandLock = Mutex()
    private var collector: Job? = null
    private val pendingAcks = Channel<Int>(Channel.UNLIMITED)
    private var ackWorker: Job? = null
    private var seenEventCounters: Set<Int> = emptySet()
    @Volatile
    private var lastAckedCounter = 0
    private val recentShots = mutableMapOf<Pair<Int, Int>, Long>()
    private var lastPressCounters: ButtonCounters? = null

    /** Starts collecting telemetry, reads the ID and waits for the first telemetry. */
    suspend fun start(firstTelemetryTimeout: Duration = 3.seconds) {
        // A session cannot be started twice; stop() does not reset collector, so a restart also
        // fails here.
        check(collector == null) { "Session already started" }
        // UNDISPATCHED subscribes to the transport before the identity read suspends, so a
        // telemetry packet that arrives during that read is not missed.
        collector = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            transport.telemetry.collect(::onTelemetry)
        }
        ackWorker = scope.launch { sendAcks() }

        val id = GunIdentity.decode(transport.readIdentity())
        mutableIdentity.value = id
        log("Identity: $id")

        // Throws TimeoutCancellationException if no decodable telemetry arrives in time; the
        // collector and ack worker keep running in that case.
        withTimeout(firstTelemetryTimeout) { telemetry.filterNotNull().first() }
        // The sequencer synchronizes in onTelemetry to the gun's command
        // counter, which it sends with the first telemetry.
    }

    /** A stopped session cannot be started again. */
    fun stop() {
        collector?.cancel()
        ackWorker?.cancel()
        // Closing the channel ends the for loop in sendAcks once the queued counters are drained,
        // unless the worker was cancelled first.
        pendingAcks.close()
    }

    /** Assigns the player and confirms the ammo with a finished reload. */
    suspend fun assignPlayer(
        assignment: PlayerAssignment,
        ammo: Int,
    ): Boolean {
        // Stored before execute so the command is built with this assignment; it is not rolled
        // back if confirmation fails.
        mutablePlayer.value = assignment
        // Result is false if the sequencer does not yet exist, because execute throws
        // IllegalStateException first.
        val confirmed = execute(setOf(ControlAction.FINISH_RELOAD), ammo)
        // Warn if the gun's telemetry does not mirror the assigned Gun ID.
        val echoed = mutableTelemetry.value?.gunId
        if (confirmed && echoed != assignment.gunId) {
            log("Gun reports GunID $echoed after assigning ${assignment.gunId}")
        }
        return confirmed
    }

    /**
     * Switches the gun's current weapon.
     *
     * Without ammo an empty command is sent; with ammo the change is sent
     * as a finished reload with that ammo count.
     */
    suspend fun selectWeapon(weaponType: Int, ammo: Int? = null): Boolean {
        // Valid range is 0..11 inclusive; anything else throws IllegalArgumentException before the
        // player is changed.
        require(weaponType in 0..ControlCommand.MAX_WEAPON_TYPE) { "Weapon type must be 0..11: $weaponType" }
        val player =
            mutablePlayer.value ?: throw IllegalStateException("No player assigned")
        // The new weapon type is stored before sending so the command carries it. It stays stored
        // even if the command is not confirmed.
        mutablePlayer.value = player.copy(weaponType = weaponType)
        val confirmed = if (ammo == null) {
            execute(emptySet(), 0)
        } else {
            execute(setOf(ControlAction.FINISH_RELOAD), ammo)
        }
        val reported = mutableTelemetry.value?.byte16
        log(
            "Weapon $weaponType: ${if (confirmed) "confirmed" else "NOT confirmed"}, gun reports byte 16 = $reported",
        )
        return confirmed
    }

    /** Writes the config; the CRC comes from the ID read afterwards. */
    suspend fun writeConfig(entries: List<ConfigEntry>): ConfigWriteResult = commandLock.withLock {
        // crcBefore is null if the identity was never read.
        val crcBefore = mutableIdentity.value?.configCrc
        var written = 0
        for (entry in entries) {
            // Sends one entry per packet.
            val payload = entry.encode()
            log("Config ${payload.toHex()}")
            try {
                transport.writeConfig(payload)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Stop at the first failed entry; `written` counts the entries sent before it.
                log("Config write failed after $written of ${entries.size} entries: $e")
                break
            }
            written++
        }
        // The settle delay runs even when a write failed or entries is empty, so the reread always
        // follows it.
        delay(configSettle)
        // A failed ID read must not fail the whole write.
        val crcAfter = try {
            GunIdentity.decode(transport.readIdentity()).also { mutableIdentity.value = it }.configCrc
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("Reading the ID after the config write failed: $e")
            null
        }
        ConfigWriteResult(
            written = written,
            total = entries.size,
            crcBefore = crcBefore,
            crcAfter = crcAfter,
        ).also {
            log("Config written: ${it.written}/${it.total}, CRC ${crcBefore?.hex()} → ${crcAfter?.hex()}")
        }
    }

    /** Start reload, wait for the reload time, then confirm fresh ammo. */
    suspend fun reload(ammo: Int, duration: Duration): Boolean {
        // The wait only starts after START_RELOAD is confirmed; an unconfirmed start skips the
        // delay and the finish.
        if (!execute(setOf(ControlAction.START_RELOAD), 0)) return false
        delay(duration)
        return execute(setOf(ControlAction.FINISH_RELOAD), ammo)
    }

    /** Send one command reliably: retransmit until telemetry confirms it. */
    suspend fun execute(actions: Set<ControlAction>, ammo: Int = 0): Boolean =
        send(actions, ammo, lastAckedCounter)

    private suspend fun send(actions: Set<ControlAction>, ammo: Int, irAck: Int): Boolean =
        commandLock.withLock {
            val player =
                mutablePlayer.value ?: throw IllegalStateException("No player assigned")
            // The sequencer is null until the first decodable telemetry, so commands before that
            // throw IllegalStateException.
            val seq = sequencer ?: throw IllegalStateException("Session not started")
            val command =
                ControlCommand(player.gunId, player.weaponType, ammo, actions, irAck)
            var payload = seq.next(command)
            repeat(maxAttempts) { attempt ->
                log("Control ${payload.toHex()} $actions ack=$irAck (attempt ${attempt + 1})")
                try {
                    transport.writeControl(payload)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A failed write ends the command without further attempts.
                    log("Control write failed, command ${seq.currentCommandCounter} $actions not sent: $e")
                    // Returning from inside repeat leaves both the loop and withLock, releasing
                    // the lock.
                    return false
                }
                // StateFlow.first also checks the current value, so telemetry already present can
                // confirm the command. A null result means this attempt timed out.
                val confirmed = withTimeoutOrNull(commandTimeout) {
                    telemetry.first { it != null && seq.isAccepted(it) }
                }
                if (confirmed != null) return true
                // Each retry gets its payload from the sequencer again, rather than building a new
                // command.
                payload = seq.retransmit()
            }
            log("Command ${seq.currentCommandCounter} $actions not confirmed after $maxAttempts attempts")
            false
        }

    internal suspend fun onTelemetry(payload: ByteArray) {
        val telemetry = try {
            Telemetry.decode(payload)
        } catch (e: MalformedPacketException) {
            // Ignore garbled telemetry instead of crashing the session.
            log("Ignoring telemetry: ${e.message}")
            return
        }
        val firstPacket = sequencer == null
        // Only the first decodable packet creates the sequencer; garbled packets before it do not
        // count.
        if (sequencer == null) {
            // Take over the gun's command counter from the first packet.
            sequencer = ControlSequencer(telemetry.commandCounter)
            log("First telemetry: ${payload.toHex()}")
        }
        // First packet: ignore events that have happened already.
        val newEvents = if (firstPacket) {
            // Events present in the first packet are treated as seen, so they are neither emitted
            // nor acknowledged.
            emptyList()
        } else {
            telemetry.irEvents.filter { it.eventCounter !in seenEventCounters }
        }
        // The seen set is replaced with this packet's counters, not merged, so a counter that
        // leaves the packet and later reappears counts as new again.
        seenEventCounters = telemetry.irEvents.mapTo(HashSet()) { it.eventCounter }

        // Drop repeated bullet telegrams within the duplicate window.
        val hits = newEvents.filterNot { it.isRepeatedBullet(payload) }

        val pressed = pressedButtons(telemetry.pressCounters)
        lastPressCounters = telemetry.pressCounters
        mutableTelemetry.value = telemetry
        for (hit in hits) {
            log("Hit: ${hit.payload} sensors=${hit.sensors} counter=${hit.eventCounter} raw=${payload.toHex()}")
            mutableEvents.emit(GunEvent.Hit(hit))
        }
        for (event in pressed) mutableEvents.emit(event)

        // Acknowledging is queued for the ack worker.
        if (acknowledgeHits && mutablePlayer.value != null) {
            // Acks cover all newEvents, including repeated bullets filtered out of hits above.
            // trySend on an UNLIMITED channel only fails once the channel is closed by stop(), and
            // that failure is ignored.
            for (event in newEvents) pendingAcks.trySend(event.eventCounter)
        }
    }

    /** Sends one control packet per acknowledged IR event. */
    private suspend fun sendAcks() {
        for (counter in pendingAcks) {
            try {
                // lastAckedCounter advances only when the ack is confirmed; execute() then repeats
                // that value in every later command.
                if (send(emptySet(), 0, counter)) lastAckedCounter = counter
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log("Acknowledging event $counter failed: $e")
            }
        }
    }

    private fun IrEvent.isRepeatedBullet(rawTelemetry: ByteArray): Boolean {
        val shot = payload as? IrPayload.Shot ?: return false
        val now = clock()
        // Remove expired shots before each check so the map does not grow without bound.
        recentShots.entries.removeAll { (_, timestamp) -> now - timestamp > duplicateWindow.inWholeMilliseconds }
        // Duplicates are keyed by shooter and shot counter only. The same pair seen on different
        // sensors or event counters within the window is one shot.
        val key = shot.shooterId to shot.shotCounter
        if (key in recentShots) {
            log("Repeated bullet ignored: $shot sensors=$sensors counter=$eventCounter raw=${rawTelemetry.toHex()}")
            return true
        }
        recentShots[key] = now
        return false
    }

    // A changed press counter means a press; the first observation counts as no press.
    private fun pressedButtons(current: ButtonCounters): List<GunEvent> {
        // The first packet only records the counters. A press is any change, so one packet reports
        // at most one press per button, even if the counter moved by several.
        val previous = lastPressCounters ?: return emptyList()
        return buildList {
            if (current.trigger != previous.trigger) add(GunEvent.TriggerPressed)
            if (current.reload != previous.reload) add(GunEvent.ReloadPressed)
        }
    }

    // Zero-padded to eight uppercase hex digits, for example 255 gives 000000FF.
    private fun Long.hex(): String = String.format("%08X", this)
}
