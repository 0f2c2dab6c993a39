package de.fenvizo.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.fenvizo.game.LibraryStore
import de.fenvizo.gun.FoundGun
import de.fenvizo.gun.GunRepository
import de.fenvizo.gun.GunScanner
import de.fenvizo.gun.GunState
import de.fenvizo.gun.GunStore
import de.fenvizo.gun.SavedGun
import de.fenvizo.settings.VoiceAnnouncer
import de.fenvizo.shared.MapLibrary
import de.fenvizo.shared.Weapon
import javax.inject.Inject
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch

/**
 * The link to the player's blaster: scanning, connecting and the blaster's commands.
 */
class GunViewModel @Inject constructor(
    private val repository: GunRepository,
    private val scanner: GunScanner,
    private val store: GunStore,
    private val library: LibraryStore,
    private val voice: VoiceAnnouncer,
) : ViewModel() {

    val gun: StateFlow<GunState> = repository.state

    /** The library, including the names the player has given blasters. */
    val names: StateFlow<MapLibrary> = library.library

    /** Renames a blaster in the library. */
    fun nameBlaster(address: String, name: String) = library.nameBlaster(address, name)

    /** The blaster last remembered, if any. */
    val currentGun: SavedGun? get() = store.lastGun

    /** Reconnects to the remembered blaster once permissions are granted. */
    fun onPermissionsGranted() = repository.restoreLastGun()

    private val _scan = MutableStateFlow(ScanState())
    val scan: StateFlow<ScanState> = _scan.asStateFlow()

    /** Whether the background-link hint has been confirmed. */
    private val _backgroundHintDone = MutableStateFlow(store.backgroundHintDone)
    val backgroundHintDone: StateFlow<Boolean> = _backgroundHintDone.asStateFlow()

    private var scanJob: Job? = null

    /**
     * Looks for nearby blasters for at most [SCAN_DURATION]. A second call cancels the
     * first rather than stacking two scans.
     */
    fun startScan() {
        // Cancelling the old job means only one collector ever writes to _scan, so results from an
        // earlier scan cannot overwrite the new state.
        scanJob?.cancel()
        // A fresh ScanState drops the guns and error from the previous scan before the new one
        // reports anything.
        _scan.value = ScanState(scanning = true)
        scanJob = viewModelScope.launch {
            // After 20 seconds the collect is cancelled and null returned instead of an exception,
            // so the line below still runs and clears the scanning flag.
            withTimeoutOrNull(SCAN_DURATION) {
                scanner.scan()
                    .catch { e -> _scan.value = _scan.value.copy(error = e.message) }
                    .collect { guns -> _scan.value = _scan.value.copy(guns = guns) }
            }
            // Whether the scan timed out or ended on its own, it is no longer running.
            _scan.value = _scan.value.copy(scanning = false)
        }
    }

    /** Stops scanning. */
    fun stopScan() {
        // The state is reset here as well, because a cancelled job never reaches its own final
        // update.
        scanJob?.cancel()
        _scan.value = _scan.value.copy(scanning = false)
    }

    fun connect(gun: FoundGun) {
        // The scan is stopped before connecting so that discovery does not run while the link is
        // being set up.
        stopScan()
        repository.connect(gun.address, gun.name)
    }

    /** Starts an on-screen stand-in blaster. */
    fun connectSimulated() {
        stopScan()
        repository.connectSimulated()
    }

    /** Forgets the remembered blaster. */
    fun changeGun() = repository.forgetGun()

    val shots: SharedFlow<Unit> get() = repository.shots

    /** Sets the player id on the blaster. */
    fun setPlayerId(id: Int) = repository.setPlayerId(id)

    /** The stored profile id. */
    val profileId: String? get() = store.profileId

    /** The address of the remembered blaster, if any. */
    val gunAddress: String? get() = store.lastGun?.address

    fun confirmBackgroundHint() {
        // The stored flag keeps the hint confirmed across restarts, and the flow updates the
        // screen now.
        store.backgroundHintDone = true
        _backgroundHintDone.value = true
    }

    fun reload() = repository.reload()

    fun findBlaster() = repository.findBlaster()

    /** Writes this app's weapon settings back to the blaster. */
    fun rewriteWeapons() = repository.rewriteWeapons()

    /** Selects a weapon preset on the blaster. */
    fun selectWeapon(weaponType: Int) = repository.selectWeapon(weaponType)

    /** Equips a weapon, announcing it if it differs from the current one. */
    fun takeWeapon(weapon: Weapon) {
        // The check reads the blaster state before the repository call changes it, so the
        // announcement plays only on an actual change of weapon.
        if (repository.state.value.weaponType != weapon.id) voice.weapon(weapon)
        repository.takeWeapon(weapon)
    }

    /** Chooses a weapon, announcing it if it differs from the current one. */
    fun chooseWeapon(weapon: Weapon) {
        // As in takeWeapon, the comparison must come before the repository call to see the
        // previous weapon.
        if (repository.state.value.weaponType != weapon.id) voice.weapon(weapon)
        repository.chooseWeapon(weapon)
    }

    /** A simulated trigger pull. */
    fun simulatePullTrigger() = repository.simulatePullTrigger()

    /** A simulated reload button press. */
    fun simulateReloadButton() = repository.simulateReloadButton()

    /** A simulated hit by an opponent. */
    fun simulateOpponentShot() = repository.simulateOpponentShot()

    /**
     * The scan job runs in viewModelScope, which is cancelled here anyway, so this also keeps the
     * scan state consistent.
     */
    override fun onCleared() {
        stopScan()
    }

    private companion object {
        /** How long a scan runs before it stops on its own. */
        val SCAN_DURATION = 20.seconds
    }
}
