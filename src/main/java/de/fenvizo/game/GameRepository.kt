package de.fenvizo.game

import android.location.Location
import android.util.Log
import de.fenvizo.client.GameClient
import de.fenvizo.gun.GameFeedback
import de.fenvizo.gun.GunRepository
import de.fenvizo.gun.GunStore
import de.fenvizo.settings.SettingsStore
import de.fenvizo.settings.VoiceAnnouncer
import de.fenvizo.shared.ADMIN_QR_PREFIX
import de.fenvizo.shared.AvatarPictures
import de.fenvizo.shared.DEFAULT_GAME_PORT
import de.fenvizo.shared.GameEvent
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.ItemOutcome
import de.fenvizo.shared.Loot
import de.fenvizo.shared.MapPoi
import de.fenvizo.shared.Phase
import de.fenvizo.shared.PlayerInfo
import de.fenvizo.shared.PlayerState
import de.fenvizo.shared.PoiCode
import de.fenvizo.shared.Position
import de.fenvizo.shared.ProfileId
import de.fenvizo.shared.ServerMessage
import de.fenvizo.shared.TeamId
import de.fenvizo.shared.VirtualPois
import de.fenvizo.shared.Weapon
import de.fenvizo.shared.Zone
import de.fenvizo.shared.defaultAvatar
import de.fenvizo.shared.isAvatar
import de.fenvizo.shared.isHarmlessTeamHit
import de.fenvizo.shared.pickSimulatedShooter
import de.fenvizo.shared.update
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Applies the joined game's [profile] and start/end times to a UI state. */
internal fun GameUiState.withGame(profile: GameProfile, startMillis: Long, endMillis: Long): GameUiState {
    // A different start time means a different game: drop the old feed and elimination time.
    val newGame = this.startMillis != startMillis
    // The game result is always cleared, even when the start time is unchanged, so a rejoin shows
    // the game as ongoing.
    return copy(
        eliminatedAtMillis = if (newGame) null else eliminatedAtMillis,
        profile = profile,
        startMillis = startMillis,
        endMillis = endMillis,
        result = null,
        feed = if (newGame) emptyList() else feed,
    )
}

/**
 * Holds the current game's state and talks to the server.
 */
@Singleton
class GameRepository @Inject constructor(
    internal val gun: GunRepository,
    internal val store: GunStore,
    /** Hosts the game when this phone is the one hosting it. */
    internal val host: GameHost,
    private val discovery: GameDiscovery,
    private val wifi: WifiKeeper,
    internal val feedback: GameFeedback,
    internal val voice: VoiceAnnouncer,
    /** Remembers the games played. */
    internal val history: GameHistory,
    private val location: LocationTracker,
    /** The library of play fields. */
    private val fields: LibraryStore,
    /** Team voice radio. */
    private val radio: TeamVoice,
    private val settings: SettingsStore,
    /** Keeps the screen awake. */
    internal val screen: ScreenWaker,
) {
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** The repository's own scope, for the action extensions. */
    internal val scope: CoroutineScope get() = appScope

    internal val mutableState = MutableStateFlow(GameUiState())

    /**
     * The current game.
     */
    val state: StateFlow<GameUiState> = mutableState.asStateFlow()

    /** Airstrikes already announced. */
    internal var knownStrikes = emptySet<Long>()

    /** Which team holds each point, as last announced. */
    internal var pointOwners = emptyMap<String, TeamId?>()

    /** The zone whose calls are scheduled. */
    internal var announcedZone: Zone? = null

    init {
        // Hits from our own team do no harm unless friendly fire is on.
        gun.setHarmlessHit { shooterId ->
            val st = mutableState.value
            st.phase == Phase.RUNNING && isHarmlessTeamHit(
                st.teamMode,
                st.profile?.friendlyFire == true,
                st.players.firstOrNull { it.gunId.value == shooterId }?.team,
                st.myTeam,
            )
        }
        gun.setOpponentShooter {
            val st = mutableState.value
            if (st.phase != Phase.RUNNING) null
            else pickSimulatedShooter(st.players, st.states, st.gunId, st.teamMode)?.value
        }
    }

    /** The name the player goes by in games. */
    val playerName: String get() = store.playerName ?: DEFAULT_NAME

    fun savePlayerName(name: String) {
        store.playerName = name
    }

    /**
     * The face we show in games.
     *
     * The default is derived from this phone's profile.
     */
    val avatar: Int get() = store.avatar.takeIf { isAvatar(it) } ?: defaultAvatar(store.profileId)

    /**
     * Changes the face and tells the game, if we are in one.
     *
     * Refused if it is not a known avatar.
     */
    fun setAvatar(avatar: Int) {
        // An unknown avatar is neither stored nor sent.
        if (!isAvatar(avatar)) return
        store.avatar = avatar
        val client = client ?: return
        clientScope?.launch { client.setAvatar(avatar) }
    }

    /**
     * The picture shown for us instead of the face.
     */
    val picture: ByteArray? get() = store.picture

    /**
     * Stores the picture (dropped if it is not valid) and tells the game,
     * if we are in one; no picture goes back to the face.
     */
    fun setPicture(picture: ByteArray?) {
        // A picture that is not valid is dropped. Null is always accepted, and it clears the
        // picture.
        if (picture != null && !AvatarPictures.isValid(picture)) return
        store.picture = picture
        val client = client ?: return
        clientScope?.launch { client.setPicture(picture) }
    }

    /** The server we joined last. */
    val lastServerHost: String get() = store.lastServerHost.orEmpty()

    /**
     * Games being advertised nearby.
     */
    fun discoverGames(): Flow<List<FoundGame>> = discovery.discover()

    /**
     * Joins a game.
     *
     * Whatever game was running is left first, so a new one can be joined
     * without leaving the previous one.
     */
    fun join(serverHost: String, name: String, remember: Boolean = false, serverName: String? = null) {
        teardown()
        if (remember) store.lastServerHost = serverHost
        connectClient(serverHost = serverHost, name = name, hosting = false, serverName = serverName ?: serverHost, gameMaster = false)
    }

    /** Whether the game on start was already hosted once. */
    private var ranOnStart = false

    /**
     * Hosts a game as game master once on start, unless already in one.
     */
    fun runOnStart(name: String) {
        // This hosts at most once per repository lifetime, and not at all while a game is already
        // joined.
        if (ranOnStart || state.value.joined) return
        ranOnStart = true
        host(name = name, play = false)
    }

    /**
     * Hosts a game and joins it in the same go.
     *
     * With [play] false this phone runs the game as game master without
     * playing in it.
     */
    fun host(name: String, play: Boolean = true) {
        teardown()
        // The state shows joined at once, before the server is up. connectClient later replaces it
        // with the full state.
        mutableState.value = GameUiState(joined = true, serverHost = LOOPBACK, gameMaster = !play, hosting = true)
        appScope.launch {
            try {
                val gameId = withContext(Dispatchers.IO) { startHost(this@GameRepository) }
                discovery.advertise(name, gameId, DEFAULT_GAME_PORT)
                connectClient(serverHost = LOOPBACK, name = name, hosting = true, serverName = null, gameMaster = !play)
            } catch (error: Exception) {
                Log.e(TAG, "Hosting failed", error)
                // If starting, advertising or connecting fails, the server is stopped and the
                // state is left holding only the error.
                withContext(Dispatchers.IO) { stopHost(this@GameRepository) }
                mutableState.value = GameUiState(hostError = error.message ?: error.toString())
            }
        }
    }

    internal var client: GameClient? = null
        private set
    private var clientScope: CoroutineScope? = null

    /**
     * Connects to the server at [serverHost]; [hosting] is true when this
     * phone runs it.
     */
    private fun connectClient(serverHost: String, name: String, hosting: Boolean = false, serverName: String? = null, gameMaster: Boolean = false) {
        store.playerName = name
        wifi.hold()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        // The client gets its own scope. Cancelling that scope in teardown ends every collector
        // set up in wire.
        val newClient = GameClient(ProfileId(store.profileId), name, "1.5.0", scope, log = { Log.i(TAG, it) }, gameMaster = gameMaster, avatar = avatar, picture = store.picture)
        client = newClient
        clientScope = scope
        // Only the hosting phone shows its local address, which others can use to join.
        val hostedHere = if (hosting) wifi.localAddress() else null
        mutableState.value = GameUiState(joined = true, serverHost = serverHost, serverName = serverName, gameMaster = gameMaster, hosting = hosting, hostAddress = hostedHere)
        wire(newClient, scope, gameMaster)
        if (settings.settings.value.teamVoice) radio.attach(serverHost, store.profileId)
        Log.i(TAG, "Joining game at $serverHost as $name")
        newClient.connect(GameClient.urlFor(serverHost))
    }

    /**
     * Reacts to changes of our own player state with sound and voice.
     */
    internal fun onMyStateChanged(before: PlayerState, now: PlayerState, scope: CoroutineScope) {
        val wasHurt = before.alive && now.alive && now.health < before.health
        if (wasHurt) {
            // Only the newest gun hit is checked, and only if it came within ZONE_HIT_GAP_MILLIS.
            // Any other loss of health is put down to the zone or the field's hazard.
            val recentHit = gun.state.value.hits.firstOrNull()
                ?.takeIf { System.currentTimeMillis() - it.timeMillis <= ZONE_HIT_GAP_MILLIS }
            if (recentHit != null) {
                voice.hit(now.health)
            } else {
                feedback.hit()
                // Damage without a recent gun hit comes from the zone or the field's hazard.
                val hazard = mutableState.value.zone?.hazard ?: mutableState.value.fieldHazard
                voice.zone(hazard, now.health)
            }
        } else if (before.alive && !now.alive) {
            feedback.out()
            if (now.eliminated) voice.noLives() else voice.out()
            if (now.eliminated) mutableState.update {
                it.copy(eliminatedAtMillis = System.currentTimeMillis())
            }
            // Without a respawn time there is no countdown, and because this returns from the
            // whole method, the streak, airstrike and revive checks below are also skipped for
            // this change.
            val respawnAt = now.respawnAtMillis ?: return
            countdown?.cancel()
            countdown = scope.launch {
                // Respawn countdown (3, 2, 1) on server time, shifted to the local clock;
                // only sounds while the player is still dead.
                for (n in 3 downTo 1) {
                    val serverFireAt = respawnAt - n * 1000L
                    // Server time minus the offset gives local time, so the offset counts how far the
                    // server clock runs ahead.
                    val localFireAt = serverFireAt - mutableState.value.serverOffsetMillis
                    // Unlike onCountdown, a past fire time is not skipped here; delay returns at once for
                    // a zero or negative wait, so late ticks sound back to back.
                    delay(localFireAt - System.currentTimeMillis())
                    // Checked after each wait, so a player who respawns early silences the remaining
                    // ticks; a null player stays silent too.
                    if (mutableState.value.me?.alive == false) {
                        feedback.countdownTick()
                        voice.countdown(n)
                    }
                }
            }
        }
        // Loot earned by a kill streak.
        val hadStreakLoot = now.streakLootAtMillis != null &&
            now.streakLootAtMillis != before.streakLootAtMillis
        if (hadStreakLoot) {
            feedback.reloadFinished()
            // When no profile is known, three kills is used as the streak length.
            val kills = mutableState.value.profile?.lootStreak ?: 3
            voice.streakLoot(kills, now.streakLoot, Weapon.byId(now.streakWeapon))
            mutableState.update {
                it.copy(streakLoot = StreakLootShown(now.streakLoot, Weapon.byId(now.streakWeapon), System.currentTimeMillis(), kills))
            }
        }
        // A new airstrike; the streak loot already sounded off for its own.
        if (now.airstrikes > before.airstrikes) {
            // When streak loot and a new airstrike arrive in the same change, the streak loot's
            // sound stands for both, so the reload sound plays only once.
            if (!hadStreakLoot) {
                feedback.reloadFinished()
                voice.airstrikeAvailable()
            }
            mutableState.update { it.copy(airstrikeGainedAtMillis = System.currentTimeMillis()) }
        }
        // No airstrikes left: stop aiming.
        if (now.airstrikes == 0 && mutableState.value.aiming) {
            mutableState.update { it.copy(aiming = false) }
        }
        // Back alive.
        if (!before.alive && now.alive) {
            countdown?.cancel()
            feedback.respawned()
            voice.respawned()
        }
    }

    /** The respawn countdown. */
    internal var countdown: Job? = null

    /** The scheduled zone calls. */
    internal var zoneCalls: Job? = null

    /**
     * Announces the zone: coming soon, marked and shrinking, each at its
     * time on the server clock.
     */
    internal suspend fun callZone(zone: Zone, offsetMillis: Long) {
        if (zone.phase == 1) {
            // Only the first phase gets a "soon" call, ZONE_SOON_MILLIS before it becomes active.
            // The calls run in order inside one coroutine, so each one waits for the one before
            // it.
            if (callZoneAt(offsetMillis, zone.activeFromMillis - ZONE_SOON_MILLIS)) voice.zoneSoon()
        }
        val shrinkTime = zone.shrinkEndMillis - zone.shrinkStartMillis
        // The zone is marked one shrink duration before the shrink starts, but never before it
        // becomes active. With activeFrom 0, shrinkStart 90_000 and shrinkEnd 150_000, the shrink
        // lasts 60_000 and the mark comes at 30_000.
        val drawnAt = maxOf(zone.activeFromMillis, zone.shrinkStartMillis - shrinkTime)
        if (callZoneAt(offsetMillis, drawnAt)) {
            feedback.ping()
            voice.zoneMarked(last = zone.phase == zone.phases)
        }

        if (callZoneAt(offsetMillis, zone.shrinkStartMillis)) {
            feedback.ping()
            voice.zoneShrinking()
        }
    }

    /**
     * Waits until [serverMillis] on the server clock and says false when
     * that moment is already too long gone.
     */
    private suspend fun callZoneAt(offsetMillis: Long, serverMillis: Long): Boolean {
        val delayMillis = serverMillis - offsetMillis - System.currentTimeMillis()
        // A call more than ZONE_CALL_LATE_MILLIS late is dropped, and anything later than now but
        // inside that margin is made at once. Joining mid-game therefore does not replay old zone
        // calls.
        if (delayMillis < -ZONE_CALL_LATE_MILLIS) return false
        delay(delayMillis.coerceAtLeast(0))
        return true
    }

    /**
     * Sends a sonar pulse.
     */
    fun useSonar() {
        val client = client ?: return
        clientScope?.launch { client.useSonar() }
    }

    /**
     * Uses a grenade.
     */
    fun useGrenade() {
        val client = client ?: return
        feedback.ping()
        clientScope?.launch { client.useGrenade() }
    }

    /**
     * Throws a grenade at the given spot.
     */
    fun throwGrenade(latitude: Double, longitude: Double) {
        val client = client ?: return
        clientScope?.launch { client.throwGrenade(latitude, longitude) }
    }

    /**
     * Turns on the hazard shield.
     */
    fun useHazardShield() {
        val client = client ?: return
        feedback.ping()
        clientScope?.launch { client.useHazardShield() }
    }

    /**
     * Handles a sonar pulse: our own reveals the others, someone else's
     * spots us.
     */
    private fun onSonar(event: GameEvent.SonarPulsed) {
        val state = state.value
        // Old pulses are not news any more.
        val serverNow = System.currentTimeMillis() + state.serverOffsetMillis
        // Pulses older than SONAR_NEWS_MILLIS on the server clock are ignored. Our own pulse
        // reveals the others until SONAR_NEWS_MILLIS after it was sent.
        if (serverNow - event.timeMillis > SONAR_NEWS_MILLIS) return
        if (event.gunId == state.gunId) {
            mutableState.update { it.copy(sonarUntilMillis = event.timeMillis + SONAR_NEWS_MILLIS) }
            return
        }
        val myTeam = state.players.firstOrNull { it.gunId == state.gunId }?.team
        val theirTeam = state.players.firstOrNull { it.gunId == event.gunId }?.team
        // Only players still in the game are spotted, and not by their own team.
        if (state.gameMaster || state.me?.eliminated != false) return
        if (myTeam != null && myTeam == theirTeam) return
        feedback.ping()
        voice.spotted()
        mutableState.update { it.copy(spottedBy = event.gunId, spottedAtMillis = System.currentTimeMillis()) }
    }

    /**
     * Starts or stops aiming an airstrike.
     */
    fun toggleAiming() {
        val state = mutableState.value
        mutableState.update {
            // This is computed from the value read before update. Aiming turns on only when we
            // have an airstrike, and any call from aiming turns it off.
            val aiming = !state.aiming && (state.me?.airstrikes ?: 0) > 0
            it.copy(aiming = aiming)
        }
    }

    /**
     * Calls an airstrike where we are aiming it and leaves aiming.
     */
    fun callAirstrike(latitude: Double, longitude: Double) {
        mutableState.update { it.copy(aiming = false) }
        val client = client ?: return
        clientScope?.launch { client.callAirstrike(latitude, longitude) }
    }

    /** Whether push-to-talk is held. */
    private var talkPressed = false

    /** Set when a push-to-talk press starts. */
    private var talkAwaited = false

    /**
     * Push-to-talk: [all] speaks to everyone instead of the team.
     */
    fun talk(on: Boolean, all: Boolean = false) {
        val client = client ?: return
        if (on) {
            // A press is ignored while one is already held, while team voice is off, or while
            // recording is not allowed. A release without a press is ignored too.
            if (talkPressed || !settings.settings.value.teamVoice || !radio.mayRecord()) return
            talkPressed = true
            talkAwaited = true
        } else {
            if (!talkPressed) return
            talkPressed = false
        }
        Log.i(TAG, "Push-to-talk ${if (on) "pressed" else "let go"}${if (all) " (everyone)" else ""}")
        if (on) radio.press() else radio.release()
        clientScope?.launch { client.talk(on, all) }
    }

    /**
     * Marks a spot on the map.
     */
    fun setPing(latitude: Double, longitude: Double) {
        val client = client ?: return
        clientScope?.launch { client.setPing(latitude, longitude) }
    }

    /**
     * Takes the mark away.
     */
    fun clearPing() {
        val client = client ?: return
        clientScope?.launch { client.clearPing() }
    }

    /**
     * Starts following our position while in a game, unless game master.
     */
    fun startLocation() {
        if (client == null) return
        if (state.value.gameMaster) return
        location.start()
    }

    private fun teardown() {
        location.stop()
        countdown?.cancel()
        // This is read before anything is stopped. The host is stopped in the background on IO and
        // is not awaited.
        val wasHosting = host.isRunning
        // With no game at all, the state is only reset. The radio, wifi and gun are left as they
        // are.
        if (client == null && !wasHosting) {
            mutableState.value = GameUiState()
            return
        }
        Log.i(TAG, "Leaving game${if (wasHosting) " and stopping the server" else ""}")
        radio.detach()
        talkPressed = false
        client?.disconnect()
        clientScope?.cancel()
        client = null
        clientScope = null
        if (wasHosting) { discovery.stopAdvertising(); appScope.launch(Dispatchers.IO) { stopHost(this@GameRepository) } }
        wifi.release()
        screen.setGameOn(gameMaster = false, battleRoyale = false)
        mutableState.value = GameUiState()
        // Reset the gun to its defaults for the next game.
        gun.setClipSize(30)
        gun.updateReserve(null)
        gun.startWeapon()
        gun.setBlocked(false)
    }

    /**
     * Leaves the game, telling the server first when it runs elsewhere.
     */
    fun leave() {
        val client = client
        // When this phone hosts the game, stopping the server ends it, so no leave message is
        // sent.
        if (client == null || host.isRunning) {
            teardown()
            return
        }
        appScope.launch {
            // The server is given at most LEAVE_WAIT_MILLIS to confirm. A timeout yields null,
            // which counts as not told, and leaving goes ahead either way.
            val told = withTimeoutOrNull(LEAVE_WAIT_MILLIS) { leaveTold(client) } == true
            Log.i(TAG, if (told) "Told the server we leave" else "Could not tell the server we leave")
            // Teardown runs only if no other game has been joined in the meantime. A join during
            // the wait would replace client, and this check protects it.
            if (this@GameRepository.client === client) teardown()
        }
    }

    /**
     * Leaves any game.
     */
    fun close() = teardown()

    /**
     * Processes a code seen by the camera: admin codes claim admin, game
     * codes go to the server, which answers with what they did.
     */
    fun onScanned(text: String) {
        // The admin prefix is checked before the code is parsed, so admin codes never reach the
        // server as a scan.
        if (text.trim().startsWith(ADMIN_QR_PREFIX)) {
            claimAdmin(text.trim().removePrefix(ADMIN_QR_PREFIX)); return
        }
        val code = PoiCode.parse(text)
        Log.i(TAG, "Scanned ${code?.toString() ?: "a code that is not FenviZo's"}")
        // A FenviZo code gets a tick.
        if (code != null) feedback.countdownTick()
        mutableState.update { it.copy(lastScan = Scan(code, System.currentTimeMillis())) }
        val client = client ?: return
        if (code != null) clientScope?.launch { client.useItem(code.text) }
    }

    /** Tracks which virtual point of interest we are inside. */
    internal fun checkVirtualVisit() {
        val state = state.value
        val position = state.myPosition
        val visit = position?.takeIf(VirtualPois::accurate)?.let { at ->
            state.virtualPois().firstOrNull { it == state.virtualVisit?.poi && reaches(it, at, was = true) }
                ?: state.virtualPois().firstOrNull { reaches(it, at, was = false) }
        }
        // Nothing happens while we stay in the same point, so the enter sound plays once per
        // visit.
        if (visit == state.virtualVisit?.poi) return
        if (visit != null) Log.i(TAG, "Entered virtual POI ${visit.code}")
        if (visit != null) feedback.poiEntered()
        mutableState.update {
            it.copy(virtualVisit = visit?.let { poi -> VirtualVisit(poi, System.currentTimeMillis()) })
        }
    }

    private fun reaches(poi: MapPoi, at: Position, was: Boolean) =
        VirtualPois.inside(poi.latitude, poi.longitude, poi.radiusMeters, at, was)

    /**
     * Reacts to the server's answer to a scanned card.
     */
    private fun onItemResult(result: ServerMessage.ItemResult) {
        Log.i(TAG, "Card ${result.code}: ${result.outcome} ${result.amount} ${result.loot}")
        when (result.outcome) {
            ItemOutcome.LOOTED -> {
                feedback.reloadFinished()
                // Every loot but airstrikes is read out, with the weapon.
                voice.looted(result.loot.filter { it != Loot.AIRSTRIKE }, Weapon.byId(result.weapon))
            }
            ItemOutcome.HEALED -> {
                feedback.respawned()
                // The health after healing.
                val health = (state.value.me?.health ?: 0) + result.amount
                voice.healed(health)
            }
            ItemOutcome.RESUPPLIED -> {
                feedback.reloadFinished()
                voice.resupplied()
            }
            ItemOutcome.REFILLED -> {
                feedback.respawned()
                voice.refilled()
            }
            ItemOutcome.ON_POINT -> feedback.ping()
            ItemOutcome.CAPTURED, ItemOutcome.RESPAWNED -> {}
            ItemOutcome.FLAG_TAKEN, ItemOutcome.FLAG_SCORED, ItemOutcome.FLAG_RETURNED -> {}
            ItemOutcome.AIRSTRIKE -> {}
            else -> feedback.empty()
        }
        mutableState.update {
            // The result is attached to the last scan when its code matches and it has no result
            // yet. Otherwise a new scan is built from the result's code.
            val scan = it.lastScan?.takeIf { last -> last.code?.text == result.code && last.result == null }
                ?: Scan(PoiCode.parse(result.code), timeMillis = 0)
            it.copy(lastScan = scan.copy(timeMillis = System.currentTimeMillis(), result = result))
        }
    }

    /**
     * Announces what happened to a flag.
     */
    private fun onFlagEvent(event: GameEvent.ItemUsed) {
        val code = PoiCode.parse(event.code) ?: return
        val team = code.flagTeam ?: return
        val state = state.value
        // Old news is not announced.
        if (System.currentTimeMillis() + state.serverOffsetMillis - event.timeMillis > FLAG_NEWS_MILLIS) return
        when (event.outcome) {
            ItemOutcome.FLAG_TAKEN -> when {
                event.gunId == state.gunId -> voice.flagYours()
                team == state.myTeam -> voice.flagOursTaken()
                else -> voice.flagTaken(team.value)
            }
            // The scorer's team is announced, not the flag's.
            ItemOutcome.FLAG_SCORED -> state.players.firstOrNull { it.gunId == event.gunId }?.team?.value?.let(voice::flagScored)
            ItemOutcome.FLAG_RETURNED, ItemOutcome.FLAG_HOME -> voice.flagReturned(team.value)
            ItemOutcome.FLAG_DROPPED -> voice.flagDropped(team.value)
            else -> return
        }
        feedback.ping()
    }

    /** The profile to host with: the last one used, or the default. */
    val hostProfile: GameProfile get() = fields.library.value.update(store.lastProfile ?: DEFAULT_PROFILE)

    /**
     * Starts the game with the current profile.
     */
    fun startGame() {
        val client = client ?: return
        val profile = mutableState.value.profile ?: hostProfile
        store.lastProfile = profile
        clientScope?.launch { client.startGame(profile) }
    }

    /**
     * Saves the profile and sends it to the game.
     */
    fun updateProfile(profile: GameProfile) {
        store.lastProfile = profile
        val client = client ?: return
        clientScope?.launch { client.setProfile(profile) }
    }

    fun kick(player: PlayerInfo) {
        val client = client ?: return
        clientScope?.launch { kick(client, player) }
    }

    /**
     * Moves the player to the next team, wrapping around.
     */
    fun moveToNextTeam(player: PlayerInfo) {
        val client = client ?: return
        val profile = mutableState.value.profile ?: return
        // Teams wrap from the last back to 0, and a player with no team goes to team 0. With three
        // teams, team 2 moves to team 0.
        val next = TeamId(((player.team?.value ?: -1) + 1) % profile.teams)
        clientScope?.launch { moveToNextTeam(client, player, next.value) }
    }

    fun claimAdmin(code: String) {
        val client = client ?: return
        mutableState.update { it.copy(adminClaim = null) }
        clientScope?.launch { claimAdmin(client, code) }
    }

    fun openLobby() {
        val client = client ?: return
        clientScope?.launch { client.openLobby() }
    }

    fun newAdminCode() {
        val client = client ?: return
        clientScope?.launch { client.newAdminCode() }
    }

    fun removeAdmin(player: PlayerInfo) {
        val client = client ?: return
        clientScope?.launch { client.removeAdmin(player.profileId) }
    }

    fun endGameRemotely() {
        val client = client ?: return
        clientScope?.launch { endGameRemotely(client) }
    }

    fun cancelStart() {
        val client = client ?: return
        clientScope?.launch { cancelStart(client) }
    }

    internal fun onCountdown(startsAt: Long?, scope: CoroutineScope) {
        startTicks?.cancel()
        if (startsAt == null) return
        startTicks = scope.launch {
            // One tick per second for the last three seconds before the start.
            for (n in 3 downTo 1) {
                // Example: startsAt 10000 with the clock at 6500 gives waits of 500 ms, then 1000 ms
                // and 1000 ms for ticks 3, 2 and 1.
                val fireAt = startsAt - n * 1000L - System.currentTimeMillis()
                if (fireAt < 0) continue // too late to catch this beat
                delay(fireAt)
                feedback.countdownTick()
                voice.countdown(n)
            }
        }
    }

    private var startTicks: Job? = null

    /**
     * Ends the game.
     */
    fun endGame() {
        val client = client ?: return
        clientScope?.launch { client.endGame() }
    }

    /**
     * Hooks the client's flows, the gun and our position up to the state.
     */
    private fun wire(c: GameClient, scope: CoroutineScope, gameMaster: Boolean) {
        scope.launch { collectConnectionStatus(c) }
        scope.launch {
            c.welcome.collect { welcome ->
                mutableState.update { it.copy(gunId = welcome?.gunId, isHost = welcome?.isHost == true, welcomed = welcome != null) }
            }
        }
        scope.launch { c.rejected.collect(RejectedSink(this@GameRepository)) }
        scope.launch { collectLobby(c, scope) }
        scope.launch { collectGameFlow(c, this@GameRepository) }
        scope.launch { collectStateFlow(c, this@GameRepository, scope) }
        scope.launch { collectEndedFlow(c, this@GameRepository) }
        scope.launch { c.positions.collect(PositionCollector(this@GameRepository)) }
        scope.launch { HeardPingsWiring(c, this@GameRepository).run() }
        scope.launch { c.pictures.collect { pictures -> mutableState.update { it.copy(pictures = pictures) } } }
        scope.launch { c.adminCode.collect { code -> mutableState.update { it.copy(adminCode = code) } } }
        scope.launch { c.adminClaims.collect { granted -> mutableState.update { it.copy(adminClaim = granted) } } }
        // The server's library is merged into ours, and ours goes to every server that welcomes us.
        scope.launch { c.library.collect { library -> fields.merge(library) } }
        scope.launch { c.welcome.filterNotNull().collect { c.syncLibrary(fields.library.value) } }
        scope.launch {
            mutableState.map { it.profile }.distinctUntilChanged().collect { profile ->
                if (profile != null) {
                    if (gameMaster) store.lastProfile = profile
                    // The screen is kept on for a game master, and in battle royale mode.
                    screen.setGameOn(gameMaster, profile.modeId == BATTLE_ROYALE_MODE)
                }
            }
        }
        scope.launch {
            c.events.collect { message ->
                mutableState.update { it.copy(log = (it.log + message.events).takeLast(LOG_SIZE)) }
                message.events.forEach { event ->
                    (event as? GameEvent.ItemUsed)?.let(::onFlagEvent)
                    (event as? GameEvent.SonarPulsed)?.let(::onSonar)
                }
            }
        }
        scope.launch {
            c.talkers.collect { talkers ->
                mutableState.update { it.copy(talkers = talkers) }
                // We hold the floor when a talker is us; a game master has no gun id, like its talker.
                val granted = talkers.any { it.gunId == mutableState.value.gunId }
                radio.onTalkers(talkers, granted, talkPressed, refused = talkAwaited && !granted)
                if (!talkAwaited) return@collect
                // Only the first grant answer after a press is acted on. A refusal lets go of the
                // button for the user if it is still held.
                talkAwaited = false
                if (!granted && talkPressed) talk(on = false)
            }
        }
        if (gameMaster) return

        // The server's gun control reaches the blaster; the blaster's kind and weapon reach the server.
        scope.launch { GunControlWiring(c, this@GameRepository).run() }
        scope.launch { GunStateFlow(gun.state, this@GameRepository).distinctUntilChanged().collect(BlasterWeaponSink(c)) }

        // Our own position, for the map and the virtual points.
        scope.launch {
            // Virtual point visits are checked after every position update, once the new position
            // is in the state.
            location.position.filterNotNull().collect(PositionUpdater(this@GameRepository))
        }
        // Reports our position when we moved, after a silence, or always as the runner.
        scope.launch {
            var lastSentPosition: Position? = null
            var lastSentAt = 0L
            while (true) {
                val where = location.position.value
                val now = System.currentTimeMillis()
                val moved = when {
                    where == null -> 0f
                    lastSentPosition != null -> metersBetween(lastSentPosition, where)
                    else -> Float.MAX_VALUE
                }
                // A report is sent after moving MIN_MOVE_METERS, after MAX_SILENCE_MILLIS with no
                // report, or every second while we are the runner. The first fix always counts as
                // moved, because its distance is Float.MAX_VALUE.
                if (where != null && (moved >= MIN_MOVE_METERS || now - lastSentAt >= MAX_SILENCE_MILLIS || mutableState.value.runner)) {
                    // The last-sent position and time only advance when the report succeeds, so a
                    // failed send is retried on the next check.
                    if (c.reportPosition(where)) {
                        lastSentPosition = where
                        lastSentAt = now
                    }
                }
                delay(POSITION_CHECK_MILLIS)
            }
        }
        // Following our position starts only when location permission is already granted.
        if (location.granted()) location.start()

        scope.launch {
            c.itemResults.collect { result ->
                onItemResult(result)
            }
        }

        // The gun's game events go to the server while the game runs.
        scope.launch {
            gun.gameEvents.filter { mutableState.value.phase == Phase.RUNNING }.collect(GunGameEventSink(c, this@GameRepository))
        }
    }

    companion object {
        const val ASSAULT_MODE = "assault"

        const val BATTLE_ROYALE_MODE = "br"

        const val CTF_MODE = "ctf"

        private const val DEFAULT_NAME = "Player"

        const val DOMINATION_MODE = "dom"

        const val ELIMINATION_MODE = "elim"

        internal const val FEED_SIZE = 30

        /** How long a flag event counts as news. */
        private const val FLAG_NEWS_MILLIS = 10_000L

        const val FREE_FOR_ALL_MODE = "ffa"

        /** How long we wait for the server to hear that we leave. */
        private const val LEAVE_WAIT_MILLIS = 1_000L

        private const val LOG_SIZE = 80

        private const val LOOPBACK = "127.0.0.1"

        /** Longest gap between position reports. */
        private const val MAX_SILENCE_MILLIS = 5_000L

        /** How far we must move before the position is reported again. */
        private const val MIN_MOVE_METERS = 2f

        /** How often we look at whether we have moved. */
        private const val POSITION_CHECK_MILLIS = 1_000L

        const val RUNNING_MAN_MODE = "rm"

        /** How long a sonar pulse counts as news and reveals the others. */
        private const val SONAR_NEWS_MILLIS = 10_000L

        private const val TAG = "FenviZo.Game"

        const val TEAM_MODE = "tdm"

        const val WALKIE_TALKIE = 4

        /** How late a zone call may still be made. */
        private const val ZONE_CALL_LATE_MILLIS = 3_000L

        /** Damage this long after a gun hit is counted as that hit. */
        private const val ZONE_HIT_GAP_MILLIS = 2_000L

        /** How long before the zone becomes active it is announced. */
        private const val ZONE_SOON_MILLIS = 30_000L

        /** The modes played in teams. */
        val TEAM_MODES = setOf(TEAM_MODE, DOMINATION_MODE, ASSAULT_MODE, CTF_MODE, RUNNING_MAN_MODE, ELIMINATION_MODE)

        val DEFAULT_PROFILE = GameProfile(
            name = "Free For All",
            modeId = FREE_FOR_ALL_MODE,
            durationSeconds = 10 * 60,
        )

        private fun metersBetween(a: Position, b: Position): Float {
            val results = FloatArray(1)
            // distanceBetween puts the distance in meters in the first array slot.
            Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results)
            return results[0]
        }
    }
}
