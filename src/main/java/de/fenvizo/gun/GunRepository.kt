package de.fenvizo.gun

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import de.fenvizo.R
import de.fenvizo.protocol.BatteryGauge
import de.fenvizo.protocol.ControlAction
import de.fenvizo.protocol.FenviZoWeapons
import de.fenvizo.protocol.GrenadeState
import de.fenvizo.protocol.IrEvent
import de.fenvizo.protocol.IrPayload
import de.fenvizo.protocol.Telemetry
import de.fenvizo.protocol.session.BlasterTransport
import de.fenvizo.protocol.session.GunEvent
import de.fenvizo.protocol.session.GunSession
import de.fenvizo.protocol.session.PlayerAssignment
import de.fenvizo.shared.BlasterKind
import de.fenvizo.shared.Weapon
import de.fenvizo.simulator.SimulatedGun
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import no.nordicsemi.android.ble.observer.ConnectionObserver

/**
 * Owns the link to the player's blaster: a [GunSession] over [RecoilBleManager] for a real
 * blaster, over [SimulatedGun] for the on-screen one. Turns the blaster's events into shots,
 * hits and reloads for the game, and carries the game's weapon, ammo and block back to it.
 */
@Singleton
class GunRepository @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val store: GunStore,
    private val feedback: GameFeedback,
) {
    /**
     * Only the player id survives a restart, through the store; everything else starts fresh.
     */
    private val mutableState = MutableStateFlow(GunState(playerId = store.playerId))
    val state: StateFlow<GunState> = mutableState.asStateFlow()

    /**
     * The buffer lets tryEmit succeed from telemetry and event callbacks without suspending; with
     * 64 pending, or with no collector, an event is lost.
     */
    private val mutableGameEvents = MutableSharedFlow<GunGameEvent>(extraBufferCapacity = 64)

    /** What the blaster did that the game has to know. */
    val gameEvents: Flow<GunGameEvent> = mutableGameEvents.asSharedFlow()

    /**
     * As gameEvents: a burst is lost when 64 are pending or no one collects.
     */
    private val mutableShots = MutableSharedFlow<Unit>(extraBufferCapacity = 64)

    /** One emission per burst of shots the blaster fired. */
    val shots: SharedFlow<Unit> = mutableShots.asSharedFlow()

    /** The kind of the connected blaster; a rifle until one is known. */
    val kind: BlasterKind get() = state.value.identity?.model?.kind() ?: BlasterKind.RIFLE

    // The current link: its scope, and the session once the player is assigned.
    private var linkScope: CoroutineScope? = null
    /**
     * Child of linkScope: cancelled by endSession alone, or with the link by closeLink.
     */
    private var sessionScope: CoroutineScope? = null
    /**
     * Set only once the player is assigned, so command() drops anything sent earlier. Read from
     * any thread.
     */
    @Volatile
    private var session: GunSession? = null
    private var manager: RecoilBleManager? = null
    private var simulated: SimulatedGun? = null
    /**
     * A fresh gauge per link, so a new blaster's battery is not read with the old one's history.
     */
    private var gauge = BatteryGauge()

    /** The link [pause] closed, for [resume] to open again. */
    @Volatile
    private var paused: LinkType? = null

    // Game rules handed over by the game.
    @Volatile
    private var clipSize = DEFAULT_CLIP
    /**
     * Null means no limit on spare rounds.
     */
    @Volatile
    private var reserve: Int? = null
    @Volatile
    private var weaponChoice = false
    @Volatile
    private var chosen: Weapon? = null
    @Volatile
    private var harmlessHit: (Int) -> Boolean = { false }
    @Volatile
    private var opponentShooter: () -> Int? = { null }

    // Ammo seen last; changes while a command loads ammo are the command's, not shots.
    @Volatile
    private var lastAmmo: Int? = null
    /**
     * A count, not a flag, since ammo-loading commands can overlap, e.g. setPlayerId during a
     * reload.
     */
    private val loadingAmmo = AtomicInteger()
    /**
     * One reload at a time; a reload asked for while one runs is ignored.
     */
    private val reloading = AtomicBoolean()
    /**
     * Hit ids are unique for the life of the process, across links.
     */
    private val hitIds = AtomicLong()
    /**
     * A three-bit counter: 7 rolls over to 0.
     */
    private var simulatedShot = 0

    /** Reconnects to the remembered blaster unless a blaster is linked already. */
    fun restoreLastGun() {
        if (state.value.link != LinkType.NONE) return
        store.lastGun?.let { connect(it.address, it.name) }
    }

    /** Connects to a real blaster over BLE and remembers it. */
    fun connect(address: String, name: String) {
        // The old link goes first, which also clears paused.
        closeLink()
        // Remembered before anything can fail, so restoreLastGun and resume aim at this blaster.
        store.lastGun = SavedGun(address, name)
        newLink(LinkType.REAL, name, address)
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        // With Bluetooth off the link ends FAILED, and no service is started.
        if (adapter == null || !adapter.isEnabled) {
            fail(context.getString(R.string.bluetooth_off))
            return
        }
        val scope = linkScope ?: return
        val manager = RecoilBleManager(context).also { this.manager = it }
        // Captures this manager and scope; closeLink detaches the observer, so a closed link's
        // disconnect neither reconnects nor changes state.
        manager.connectionObserver = object : ConnectionObserver {
            override fun onDeviceConnecting(device: BluetoothDevice) {}
            override fun onDeviceConnected(device: BluetoothDevice) {}
            override fun onDeviceFailedToConnect(device: BluetoothDevice, reason: Int) {}
            override fun onDeviceDisconnecting(device: BluetoothDevice) {}

            override fun onDeviceReady(device: BluetoothDevice) {
                // The session starts only once the manager reports the blaster ready.
                scope.launch { startSession(scope, manager) }
            }

            override fun onDeviceDisconnected(device: BluetoothDevice, reason: Int) {
                endSession()
                if (reason == ConnectionObserver.REASON_LINK_LOSS || reason == ConnectionObserver.REASON_TERMINATE_PEER_USER) {
                    // Out of range or switched off: reconnect whenever it is back.
                    mutableState.update { it.copy(status = GunStatus.RECONNECTING) }
                    // Same manager and observer: onDeviceReady fires again and starts a new
                    // session when the blaster returns.
                    manager.connect(device).useAutoConnect(true).enqueue()
                } else {
                    // Any other reason ends the link at IDLE without reconnecting.
                    mutableState.update { it.copy(status = GunStatus.IDLE) }
                }
            }
        }
        // The first attempt connects directly, with three retries 200 ms apart; after the last,
        // the link is FAILED.
        manager.connect(adapter.getRemoteDevice(address))
            .retry(CONNECT_RETRIES, RETRY_DELAY_MILLIS)
            .useAutoConnect(false)
            .fail { _, status -> fail("Connection failed ($status)") }
            .enqueue()
        // Started while still connecting.
        keepInBackground()
    }

    /** Links the on-screen stand-in blaster. */
    fun connectSimulated() {
        closeLink()
        // The remembered real blaster stays in the store, for restoreLastGun.
        val gun = SimulatedGun(SIMULATED_HARDWARE_ID)
        simulated = gun
        newLink(LinkType.SIMULATED, gun.advertisedName, SIMULATED_HARDWARE_ID)
        val scope = linkScope ?: return
        // Runs in the link scope, so it ends with closeLink.
        scope.launch { gun.runTelemetry() }
        scope.launch { startSession(scope, gun) }
        keepInBackground()
    }

    /** Drops the link and forgets the remembered blaster. */
    fun forgetGun() {
        closeLink()
        store.lastGun = null
        val now = state.value
        // Player id, block and weapon carry over; link, name, hits and telemetry reset.
        mutableState.value = GunState(playerId = now.playerId, blocked = now.blocked, weaponType = now.weaponType)
    }

    /** Lets the blaster sleep; [resume] links it again. */
    fun pause() {
        val link = state.value.link
        if (link == LinkType.NONE) return
        closeLink()
        // Set after closeLink, since closeLink clears it.
        paused = link
        mutableState.update { it.copy(status = GunStatus.IDLE) }
    }

    fun resume() {
        // Each pause allows one resume: connecting runs closeLink, which clears paused. REAL needs
        // a remembered blaster.
        when (paused) {
            LinkType.REAL -> store.lastGun?.let { connect(it.address, it.name) }
            LinkType.SIMULATED -> connectSimulated()
            else -> {}
        }
    }

    /** Sets the player id the blaster shoots with. */
    fun setPlayerId(id: Int) {
        // Stored and shown even without a session; a later session assigns it on start.
        store.playerId = id
        mutableState.update { it.copy(playerId = id) }
        command(loadsAmmo = true) { session ->
            val blocked = state.value.blocked
            // Blocked: no rounds. Otherwise the current ammo stays, or a full clip if no telemetry
            // came yet.
            val ammo = if (blocked) 0 else session.telemetry.value?.ammo ?: clip()
            val confirmed = session.assignPlayer(PlayerAssignment(id, state.value.weaponType), ammo)
            // START_RELOAD is the action setBlocked uses to block, sent again after the
            // assignment.
            if (blocked) session.execute(setOf(ControlAction.START_RELOAD))
            mutableState.update { it.copy(status = if (confirmed) GunStatus.READY else GunStatus.NOT_CONFIRMED) }
        }
    }

    /** Refills the clip from the reserve. */
    fun reload() = command(loadsAmmo = true) { session ->
        val ammo = session.telemetry.value?.ammo ?: return@command
        // Clip 30 with 12 left: 18 missing.
        val missing = clip() - ammo
        // The flag is taken last, only when a reload is due; the finally below gives it back.
        if (state.value.blocked || missing <= 0 || !reloading.compareAndSet(false, true)) return@command
        try {
            val reserve = reserve
            // An empty reserve only sounds and reports; the ammo stays.
            if (reserve == 0) {
                feedback.empty()
                mutableGameEvents.emit(GunGameEvent.OutOfReserve)
                return@command
            }
            // 18 missing with 10 in reserve: 10 rounds, 22 in the clip, reserve 0.
            val rounds = if (reserve == null) missing else minOf(missing, reserve)
            // The reserve is charged only when the blaster confirms the reload.
            if (session.reload(ammo + rounds, RELOAD_TIME)) {
                this.reserve = reserve?.minus(rounds)
                feedback.reloadFinished()
                mutableGameEvents.emit(GunGameEvent.Reloaded(rounds))
            }
        } finally {
            reloading.set(false)
        }
    }

    /** Makes the blaster show itself with recoil and muzzle flash. */
    fun findBlaster() = command { it.execute(setOf(ControlAction.RECOIL, ControlAction.MUZZLE_FLASH)) }

    /** Writes this app's weapon presets to the blaster. */
    fun rewriteWeapons() = command { session ->
        val model = state.value.identity?.model ?: return@command
        // writingConfig stays true for the write and is cleared even when it throws.
        mutableState.update { it.copy(writingConfig = true) }
        try {
            // Presets depend on the model; with no model known nothing is written.
            val result = session.writeConfig(FenviZoWeapons.forModel(model))
            mutableState.update { it.copy(configWrite = result) }
        } finally {
            mutableState.update { it.copy(writingConfig = false) }
        }
    }

    /** Selects a weapon preset on the blaster, leaving the ammo as it is. */
    fun selectWeapon(weaponType: Int) {
        // Updated even without a session; startSession then assigns this weapon.
        mutableState.update { it.copy(weaponType = weaponType) }
        command { it.selectWeapon(weaponType) }
    }

    /** Switches to [weapon] with a full clip of it. */
    fun takeWeapon(weapon: Weapon) {
        mutableState.update { it.copy(weaponType = weapon.id) }
        // A blocked blaster gets no clip.
        command(loadsAmmo = true) { it.selectWeapon(weapon.id, if (state.value.blocked) null else clip()) }
    }

    /** The player's own choice of weapon, kept for the start of each game. */
    fun chooseWeapon(weapon: Weapon) {
        chosen = weapon
        // Kept even while choice is off; startWeapon uses it only when allowed and fitting.
        takeWeapon(weapon)
    }

    /** Arms the weapon a game starts with. */
    fun startWeapon() = takeWeapon(startWeapon(kind))

    /** Whether the game lets players choose their weapon. */
    fun setWeaponChoice(on: Boolean) {
        weaponChoice = on
    }

    fun setClipSize(size: Int) {
        clipSize = size
    }

    /** The spare rounds the game grants; null for no limit. */
    fun updateReserve(rounds: Int?) {
        reserve = rounds
    }

    /** Blocks the blaster, or frees it with [ammo] rounds (a full clip when null). */
    fun setBlocked(blocked: Boolean, ammo: Int? = null) {
        // State first, so a session started later applies the block too.
        mutableState.update { it.copy(blocked = blocked) }
        command(loadsAmmo = true) { session ->
            if (blocked) session.execute(setOf(ControlAction.START_RELOAD))
            else session.execute(setOf(ControlAction.FINISH_RELOAD), ammo ?: clip())
        }
    }

    /** Decides which hits do no harm (e.g. from the own team); those are dropped. */
    fun setHarmlessHit(harmless: (Int) -> Boolean) {
        harmlessHit = harmless
    }

    /** Names the player id a simulated opponent shoots with; null for none in particular. */
    fun setOpponentShooter(shooter: () -> Int?) {
        opponentShooter = shooter
    }

    fun simulatePullTrigger() {
        simulated?.pullTrigger()
    }

    fun simulateReloadButton() {
        simulated?.pressReload()
    }

    fun simulateOpponentShot() {
        val gun = simulated ?: return
        val own = state.value.playerId
        // Never the player's own id: 2 by default, 3 when the player is 2.
        val shooter = opponentShooter() ?: if (own == DEFAULT_OPPONENT) DEFAULT_OPPONENT + 1 else DEFAULT_OPPONENT
        simulatedShot = (simulatedShot + 1) and 0x07
        // Fired with the start weapon of this blaster's kind.
        gun.receive(IrPayload.shot(shooter, Weapon.start(kind).id, simulatedShot))
    }

    private fun startWeapon(kind: BlasterKind): Weapon =
        chosen?.takeIf { weaponChoice && it.kind == kind } ?: Weapon.start(kind)

    /** Rounds in a full clip of the current weapon. */
    private fun clip(): Int = Weapon.byId(state.value.weaponType)?.clip ?: clipSize

    private fun newLink(link: LinkType, name: String, address: String) {
        gauge = BatteryGauge()
        // Cleared so the new link's first telemetry is not compared with the old link's ammo.
        lastAmmo = null
        mutableState.update {
            it.copy(
                link = link, status = GunStatus.CONNECTING, gunName = name, address = address,
                identity = null, telemetry = null, battery = null, error = null, configWrite = null,
            )
        }
        // Logs a failed link coroutine into error; the status stays as it is.
        val handler = CoroutineExceptionHandler { _, e ->
            Log.w(TAG, "Blaster link failed", e)
            mutableState.update { it.copy(error = e.message ?: e.toString()) }
        }
        // SupervisorJob: one failing coroutine does not cancel the rest of the link. Work runs off
        // the main thread.
        linkScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + handler)
    }

    private fun closeLink() {
        paused = null
        endSession()
        linkScope?.cancel()
        linkScope = null
        manager?.let {
            // Detached before close, so the disconnect this causes is not handled.
            it.connectionObserver = null
            it.close()
        }
        manager = null
        simulated = null
    }

    private fun fail(message: String) {
        Log.w(TAG, message)
        mutableState.update { it.copy(status = GunStatus.FAILED, error = message) }
    }

    /** Runs the session protocol on a fresh transport: identity, first telemetry, player. */
    private suspend fun startSession(scope: CoroutineScope, transport: BlasterTransport) {
        // A second ready, after a reconnect, drops the previous session first.
        endSession()
        mutableState.update { it.copy(status = GunStatus.INITIALIZING, error = null) }
        // A child of the link scope with its own job: endSession cancels only the session,
        // closeLink both.
        val sessionScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext.job))
        this.sessionScope = sessionScope
        val session = GunSession(transport, sessionScope, log = { Log.d(TAG, it) })
        // Undispatched, so it is collecting before session.start() runs.
        sessionScope.launch(start = CoroutineStart.UNDISPATCHED) { session.events.collect { onEvent(session, it) } }
        sessionScope.launch { session.identity.filterNotNull().collect { id -> mutableState.update { it.copy(identity = id) } } }
        sessionScope.launch { session.telemetry.filterNotNull().collect(::onTelemetry) }
        try {
            session.start()
            // If the weapon does not fit the blaster's kind, the start weapon of that kind is
            // assigned instead.
            session.identity.value?.model?.kind()?.let { kind ->
                if (Weapon.byId(state.value.weaponType)?.kind != kind) {
                    mutableState.update { it.copy(weaponType = startWeapon(kind).id) }
                }
            }
            val blocked = state.value.blocked
            // Inside loading, so the ammo set by the assignment counts as no shot.
            val confirmed = loading(session) {
                val assigned = session.assignPlayer(
                    PlayerAssignment(state.value.playerId, state.value.weaponType),
                    if (blocked) 0 else clip(),
                )
                if (blocked) session.execute(setOf(ControlAction.START_RELOAD))
                assigned
            }
            // Published only after the assignment; until then command() does nothing.
            this.session = session
            mutableState.update { it.copy(status = if (confirmed) GunStatus.READY else GunStatus.NOT_CONFIRMED) }
        } catch (e: TimeoutCancellationException) {
            session.stop()
            fail("No telemetry from the blaster")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Blaster session failed", e)
            session.stop()
            mutableState.update { it.copy(status = GunStatus.FAILED, error = e.message ?: e.toString()) }
        }
    }

    private fun endSession() {
        session?.stop()
        session = null
        sessionScope?.cancel()
        sessionScope = null
    }

    /**
     * Runs a command on the blaster, if one is linked and its player assigned. [loadsAmmo] marks
     * commands that set the ammo, whose changes are no shots.
     */
    private fun command(loadsAmmo: Boolean = false, block: suspend (GunSession) -> Unit) {
        // Without an assigned session the command is dropped, not queued.
        val session = session ?: return
        sessionScope?.launch { if (loadsAmmo) loading(session) { block(session) } else block(session) }
    }

    /**
     * Counts as loading for the block's whole run; afterwards lastAmmo takes the blaster's ammo,
     * so the command's change is never seen as shots.
     */
    private suspend fun <T> loading(session: GunSession, block: suspend () -> T): T {
        loadingAmmo.incrementAndGet()
        try {
            return block()
        } finally {
            lastAmmo = session.telemetry.value?.ammo
            loadingAmmo.decrementAndGet()
        }
    }

    private fun onTelemetry(telemetry: Telemetry) {
        val before = lastAmmo
        lastAmmo = telemetry.ammo
        // Ammo that went down by itself was fired.
        if (before != null && telemetry.ammo < before && loadingAmmo.get() == 0 && !telemetry.isReloading) {
            mutableShots.tryEmit(Unit)
            feedback.shot()
            mutableGameEvents.tryEmit(GunGameEvent.ShotsFired(before - telemetry.ammo))
        }
        // Battery is read only with a known model; otherwise the last value stays.
        val battery = state.value.identity?.model?.let { gauge.update(it, telemetry.batteryMillivolts) }
        mutableState.update { it.copy(telemetry = telemetry, battery = battery ?: it.battery) }
    }

    private fun onEvent(session: GunSession, event: GunEvent) {
        when (event) {
            is GunEvent.Hit -> onHit(event.event)
            GunEvent.TriggerPressed -> {
                val telemetry = session.telemetry.value
                // A dry trigger clicks only when out of ammo, not reloading and not blocked.
                if (telemetry != null && telemetry.ammo == 0 && !telemetry.isReloading && !state.value.blocked) feedback.empty()
            }
            GunEvent.ReloadPressed -> reload()
        }
    }

    private fun onHit(event: IrEvent) {
        when (val payload = event.payload) {
            is IrPayload.Shot -> {
                // Dropped entirely: no record, sound or event.
                if (harmlessHit(payload.shooterId)) {
                    Log.i(TAG, "Harmless hit by ${payload.shooterId}")
                    return
                }
                val hit = HitRecord(hitIds.incrementAndGet(), payload.shooterId, payload.weaponId, event.sensors, System.currentTimeMillis())
                // Newest first, keeping at most 50.
                mutableState.update { it.copy(hits = (listOf(hit) + it.hits).take(MAX_HITS)) }
                feedback.hit()
                mutableGameEvents.tryEmit(GunGameEvent.Hit(payload.shooterId, payload.weaponId, event.sensors))
            }
            is IrPayload.Grenade -> when (payload.state) {
                GrenadeState.ASSIGN -> mutableGameEvents.tryEmit(GunGameEvent.GrenadeAssigned(payload.number))
                GrenadeState.EXPLOSION -> mutableGameEvents.tryEmit(GunGameEvent.GrenadeHit(payload.number, event.sensors))
            }
        }
    }

    /**
     * Keeps the process, and so the link, alive while the app is in the background.
     */
    private fun keepInBackground() {
        try {
            // Starting a foreground service from the background can throw IllegalStateException;
            // the link then runs on without the service.
            ContextCompat.startForegroundService(context, Intent(context, GunConnectionService::class.java))
        } catch (e: IllegalStateException) {
            Log.w(TAG, "Link service not started", e)
        }
    }

    private companion object {
        const val TAG = "FenviZo.Gun"
        const val DEFAULT_CLIP = 30
        const val MAX_HITS = 50
        const val DEFAULT_OPPONENT = 2
        const val CONNECT_RETRIES = 3
        const val RETRY_DELAY_MILLIS = 200
        const val SIMULATED_HARDWARE_ID = "0000000000000001"
        val RELOAD_TIME = 2.seconds
    }
}
