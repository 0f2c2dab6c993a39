/*
 * Connects the UI to the game repository, which gets nearly every action passed straight through,
 * though join and host trim their names first. The UI reads state as StateFlows from the
 * repository, the library store and team voice. The view model adds two flows of its own: a list
 * of discovered games and the derived serverOnly flag. Discovery runs in viewModelScope, so it
 * ends when the view model is cleared. On a tablet, the init block starts the repository during
 * construction.
 */
package de.fenvizo.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.fenvizo.game.FoundGame
import de.fenvizo.game.GameRepository
import de.fenvizo.game.GameUiState
import de.fenvizo.game.LibraryStore
import de.fenvizo.game.TeamVoice
import de.fenvizo.settings.SettingsStore
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.MapLibrary
import de.fenvizo.shared.PlayerInfo
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Fallback server name when the player name is blank. */
private const val DEFAULT_SERVER_NAME = "FenviZo"

/** View model exposing the repository's game state and actions to the UI. */
class GameViewModel @Inject constructor(
    private val repository: GameRepository,
    private val settings: SettingsStore,
    library: LibraryStore,
    private val voice: TeamVoice,
) : ViewModel() {

    /** True while talking. */
    val talking: StateFlow<Boolean> = voice.talking

    /** Set when the microphone permission is still needed. */
    val needsMicrophone: StateFlow<Boolean> = voice.needsPermission

    /**
     * Only passes the call to voice, which owns the needsPermission state.
     */
    fun microphoneAsked() = voice.permissionAsked()

    /**
     * A call that leaves out all passes false to the repository.
     */
    fun talk(on: Boolean, all: Boolean = false) = repository.talk(on, all)

    val state: StateFlow<GameUiState> = repository.state

    /** The loaded map library. */
    val library: StateFlow<MapLibrary> = library.library

    init {
        // Properties are set in declaration order, so this runs before games, discoveryJob and
        // serverOnly exist and may touch only repository and settings. A name made only of spaces
        // counts as blank.
        if (settings.isTablet()) {
            // A tablet starts right away, under the player name or the default one.
            repository.runOnStart(repository.playerName.ifBlank { DEFAULT_SERVER_NAME })
        }
    }

    /** Games found by discovery. */
    private val mutableGames = MutableStateFlow<List<FoundGame>>(emptyList())
    /**
     * A read-only view of mutableGames. Only startDiscovery and stopDiscovery write the list.
     */
    val games: StateFlow<List<FoundGame>> = mutableGames.asStateFlow()

    /** The running discovery, if any. */
    private var discoveryJob: Job? = null

    /** True on a tablet, or when joined as game master. */
    val serverOnly: StateFlow<Boolean> = repository.state
        .map { settings.isTablet() || (it.joined && it.gameMaster) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, settings.isTablet())

    /**
     * These getters read the repository property on each call, so the value is current and never
     * cached here.
     */
    fun getLastServerHost() = repository.lastServerHost
    fun getPlayerName() = repository.playerName
    fun getAvatar() = repository.avatar
    fun savePlayerName(name: String) = repository.savePlayerName(name)
    fun setAvatar(avatar: Int) = repository.setAvatar(avatar)

    /** The player's profile picture. */
    fun getPicture() = repository.picture
    fun setPicture(picture: ByteArray?) = repository.setPicture(picture)

    /** Listens for games until stopDiscovery() is called. */
    fun startDiscovery() {
        // A second call while a job is stored does nothing, so only one collector ever writes
        // mutableGames.
        if (discoveryJob != null) return
        discoveryJob = viewModelScope.launch {
            // The catch sits before collect, so it handles failures from discoverGames. A failure
            // ends that collection with an empty list, and discoveryJob stays set.
            repository.discoverGames()
                // On failure, show no games.
                .catch { mutableGames.value = emptyList() }
                .collect { mutableGames.value = it }
        }
    }

    fun stopDiscovery() {
        // The job is cleared after cancel so that the next startDiscovery launches a new one
        // instead of returning early. The list is emptied so that games from the stopped search
        // are not left on screen.
        discoveryJob?.cancel()
        discoveryJob = null
        mutableGames.value = emptyList()
    }

    fun join(host: String, name: String, typedByHand: Boolean = false,
             serverName: String? = null) = repository.join(host.trim(), name.trim(), typedByHand, serverName)

    /**
     * The name is trimmed as in join, and play is passed unchanged.
     */
    fun host(name: String, play: Boolean) = repository.host(name.trim(), play)

    fun leave() = repository.leave()

    fun setPing(latitude: Double, longitude: Double) = repository.setPing(latitude, longitude)
    fun clearPing() = repository.clearPing()

    fun onScanned(text: String) = repository.onScanned(text)

    fun claimAdmin(code: String) = repository.claimAdmin(code)

    fun newAdminCode() = repository.newAdminCode()

    fun openLobby() = repository.openLobby()

    fun removeAdmin(player: PlayerInfo) = repository.removeAdmin(player)

    fun endGameRemotely() = repository.endGameRemotely()

    fun toggleAiming() = repository.toggleAiming()

    fun useSonar() = repository.useSonar()

    fun useHazardShield() = repository.useHazardShield()

    fun useGrenade() = repository.useGrenade()

    /**
     * The coordinates go to the repository unchanged, with no range check here.
     */
    fun throwGrenade(latitude: Double, longitude: Double) = repository.throwGrenade(latitude, longitude)

    fun callAirstrike(latitude: Double, longitude: Double) = repository.callAirstrike(latitude, longitude)

    fun startLocation() = repository.startLocation()

    fun startGame() = repository.startGame()

    /**
     * Reads the repository's hostProfile on each call, and updateProfile hands a changed profile
     * back.
     */
    fun getHostProfile() = repository.hostProfile

    fun updateProfile(profile: GameProfile) = repository.updateProfile(profile)

    fun moveToNextTeam(player: PlayerInfo) = repository.moveToNextTeam(player)

    fun kick(player: PlayerInfo) = repository.kick(player)

    fun endGame() = repository.endGame()

    fun cancelStart() = repository.cancelStart()
}
