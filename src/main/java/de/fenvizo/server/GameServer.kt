/*
 * Runs one game session as a state machine fed by four entry points: join, handle, leave and tick,
 * each returning the messages to send. Phase moves from LOBBY through an optional countdown
 * (pendingStart) to RUNNING and then ENDED, and a lobby can be prepared again only while nothing
 * runs. During a game the GameMode decides the rules and answers with ModeEffects, which
 * applyEffects turns into recorded events, gun locks and the game end. Every recorded event gets
 * the next sequence number, goes to the event log and the text log, and may be queued for
 * watchers. Changes to state and positions only set dirty flags, and tick sends one broadcast for
 * each flag per call.
 */
package de.fenvizo.server

import de.fenvizo.server.modes.AssaultFactory
import de.fenvizo.server.modes.BattleRoyaleFactory
import de.fenvizo.server.modes.CaptureTheFlagFactory
import de.fenvizo.server.modes.DominationFactory
import de.fenvizo.server.modes.EliminationFactory
import de.fenvizo.server.modes.FreeForAllFactory
import de.fenvizo.server.modes.RandomDrops
import de.fenvizo.server.modes.RunningManFactory
import de.fenvizo.server.modes.TeamDeathmatchFactory
import de.fenvizo.shared.AvatarPictures
import de.fenvizo.shared.BATTLE_ROYALE_MIN_PLAYERS
import de.fenvizo.shared.BlasterKind
import de.fenvizo.shared.ClientEvent
import de.fenvizo.shared.ClientMessage
import de.fenvizo.shared.EndReason
import de.fenvizo.shared.GRENADE_ASSIGNMENT_MILLIS
import de.fenvizo.shared.GRENADE_INSTANT_NUMBER
import de.fenvizo.shared.GameEvent
import de.fenvizo.shared.GameMode
import de.fenvizo.shared.GameModeFactory
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.GameStats
import de.fenvizo.shared.GrenadeLock
import de.fenvizo.shared.GunId
import de.fenvizo.shared.HUNTER_TEAM
import de.fenvizo.shared.ItemOutcome
import de.fenvizo.shared.ItemUse
import de.fenvizo.shared.MapInfo
import de.fenvizo.shared.MapLibrary
import de.fenvizo.shared.ModeEffect
import de.fenvizo.shared.Phase
import de.fenvizo.shared.Ping
import de.fenvizo.shared.PlayerInfo
import de.fenvizo.shared.PlayerPosition
import de.fenvizo.shared.PlayerRecord
import de.fenvizo.shared.PoiCode
import de.fenvizo.shared.PoiType
import de.fenvizo.shared.Position
import de.fenvizo.shared.ProfileId
import de.fenvizo.shared.RUNNER_TEAM
import de.fenvizo.shared.RatingChange
import de.fenvizo.shared.RejectReason
import de.fenvizo.shared.SCHEMA_VERSION
import de.fenvizo.shared.ServerMessage
import de.fenvizo.shared.Talker
import de.fenvizo.shared.TeamId
import de.fenvizo.shared.VirtualPois
import de.fenvizo.shared.VoiceFrames
import de.fenvizo.shared.Zone
import de.fenvizo.shared.defaultAvatar
import de.fenvizo.shared.isAvatar
import de.fenvizo.shared.mapIssues
import de.fenvizo.shared.normalized
import de.fenvizo.shared.visiblePois
import de.fenvizo.shared.withMapControlPoints
import de.fenvizo.stats.GameStatistics
import de.fenvizo.stats.PlayerRatings
import kotlin.io.encoding.Base64

/**
 * Uses the Kotlin Base64 Default codec, which is the standard alphabet with padding, so
 * decodePicture reads back exactly what this writes.
 */
private fun ByteArray.toBase64(): String = Base64.encode(this)

/**
 * Decodes a stored base64 avatar picture, null when it is oversized, corrupt or not a valid
 * picture.
 */
private fun decodePicture(encoded: String): ByteArray? {
    // Refuse oversized text before decoding.
    if (encoded.length > 32768 + 4) return null
    // Base64.decode throws on malformed text, and runCatching turns that into null. Only bytes
    // that AvatarPictures accepts are kept.
    val bytes = runCatching { Base64.decode(encoded) }.getOrNull() ?: return null
    return bytes.takeIf { AvatarPictures.isValid(it) }
}

/**
 * The game server. Every external input goes through [join], [handle],
 * [leave] or [tick], and every input returns the messages to send.
 *
 * A player whose connection drops during a running game has
 * [DROP_OUT_MILLIS] to come back with the same profile before the mode
 * removes them. A player who leaves on purpose outside the lobby keeps
 * the gun id taken.
 */
class GameServer(
    val gameId: String,
    private val clock: () -> Long,
    private val modes: List<GameModeFactory> = listOf(
        FreeForAllFactory,
        TeamDeathmatchFactory,
        BattleRoyaleFactory,
        DominationFactory,
        AssaultFactory,
        CaptureTheFlagFactory,
        RunningManFactory,
        EliminationFactory
    ),
    private val eventLog: EventLog = InMemoryEventLog(),
    private val hostProfileId: ProfileId? = null,
    private val hostStats: HostStatsStore = InMemoryHostStatsStore(),
    /** Resolves a profile's field id to its map. */
    private val maps: (String) -> MapInfo? = { null },
    private val log: (String) -> Unit = { },
    private val adminStore: AdminStore = InMemoryAdminStore(),
    private val requireAdmin: Boolean = false
) {
    /** Admin code and admin players, kept in [adminStore]. */
    private var admins = adminStore.load()

    /** Wrong admin codes per player; from [MAX_ADMIN_TRIES] on no code is accepted. */
    private val wrongAdminTries = mutableMapOf<ProfileId, Int>()

    /** The map library of this session, merged from whoever brought maps. */
    var library: MapLibrary = MapLibrary()
        // The library is replaced only through syncLibrary, always by a merge, so a map that one
        // client brings is never dropped by another client's sync.
        private set

    /** Whether [from] may reopen the lobby after a game ended. */
    fun mayOpenLobby(from: ProfileId): Boolean = phase == Phase.ENDED && controls(from)

    // Stays set after a game ends, so the last profile can still be read until a new profile
    // replaces it.
    val lastProfile: GameProfile? get() = profile

    // Read-only view of phase. Phase changes only in startNow and in the EndGame branch of
    // applyEffects.
    val currentPhase: Phase get() = phase

    // admins is declared above this block, and initializers and init blocks run in text order, so
    // the roster is already loaded when the code and the admin count are logged.
    init {
        log("Admin code ${admins.code} (QR: FENVIZO:ADMIN:${admins.code}), ${admins.players.size} admins")
    }

    /** Who may act as host: anyone on an open server, else the configured host, the game master or an admin. */
    private fun controls(from: ProfileId): Boolean =
        hostProfileId == null && !requireAdmin || from == hostProfileId ||
            from == gameMaster || from in admins.players

    /** Every known avatar picture, for one recipient. */
    private fun pictureMessages(to: Recipient): List<Outgoing> = players.values.mapNotNull { other ->
        other.picture?.let { Outgoing(to, ServerMessage.AvatarPicture(other.profileId, it.toBase64())) }
    }

    /** An empty picture clears it; an undecodable one is ignored. */
    private fun setPicture(player: Player, encoded: String): List<Outgoing> {
        // Operator precedence keeps the elvis inside the else branch. An empty string yields null,
        // which clears the picture, and a non-empty undecodable string leaves this method with no
        // messages and no change.
        val bytes = if (encoded.isEmpty()) null else decodePicture(encoded) ?: return emptyList()
        // contentEquals on nullable arrays treats two nulls as equal, so clearing a picture that
        // is already absent, or sending the same bytes again, broadcasts nothing.
        if (bytes.contentEquals(player.picture)) return emptyList()
        player.picture = bytes
        // The received text is forwarded as is rather than re-encoded, so on a clear the receivers
        // get an empty picture string for this profile.
        return listOf(Outgoing(Recipient.All, ServerMessage.AvatarPicture(player.profileId, encoded)))
    }

    /** The rating table, best first. */
    fun playerRecords(): List<PlayerRecord> = records.values.sortedByDescending { it.rating.mu }

    /** Who hears whom: every talker's gun id and listeners. */
    fun voiceRoutes(): Map<ProfileId, VoiceRoute> = talks.mapValues { (who, talk) ->
        VoiceRoute(players[who]?.gunId?.value ?: 0,
            players.values.filter { it.connected && it.profileId != who }
                .filter { talk.channel == null || it.team == talk.channel }
                .map { it.profileId }
                .plus(listOfNotNull(gameMaster?.takeIf { it != who }))
                .toSet())
    }

    // Grants or withdraws one speaker slot. The map of talks is the only voice state, and this
    // method and checkTalks are the only places that change it in response to requests and
    // timeouts.
    private fun talk(from: ProfileId, message: ClientMessage.Talk): List<Outgoing> {
        // A copy of the talks before the change. Comparing against it decides between a broadcast,
        // a reply to the requester only, or silence.
        val before = talks.toMap()
        // Switching off always removes the sender's talk. Each on-branch below stops at the first
        // matching condition, so a request that matches a branch without qualifying does nothing.
        if (!message.on) talks.remove(from) else when {
            // With team voice turned off in the profile, no one may start talking.
            profile?.teamVoice == false -> Unit
            // Only the game master, the configured host or an admin may talk to everyone;
            // controls() is not used here, so an open server does not qualify. Any other sender of
            // an all request is ignored and does not fall through to the later branches.
            message.all -> if (from == gameMaster || hostProfileId != null && from == hostProfileId ||
                    from in admins.players) {
                // An all talk cuts off every other speaker before it takes the slot.
                talks.clear()
                // admin = true exempts this talk from the open-channel and mayTalk checks in
                // checkTalks. Its channel stays null, so everyone hears it.
                talks[from] = Talk(null, clock(), admin = true)
            }
            // In a running team game, or a running game without open voice, talk goes to the
            // speaker's own team channel.
            phase == Phase.RUNNING && !openVoice() -> {
                // A player without a team, for example in a mode without teams that does not allow
                // open voice, gets no channel and cannot talk.
                val team = players[from]?.team
                if (team != null && talks.none { (who, other) -> who != from &&
                        (other.channel == null || other.channel == team) } && mayTalk(from)) {
                    // Granted only if no one else talks on this team channel or on the open
                    // channel. Example: a team 1 speaker blocks another team 1 player, while a
                    // team 0 player may still talk at the same time.
                    talks[from] = Talk(team, clock())
                }
            }
            from !in players -> Unit
            // In the lobby, after the end or with open voice, a player with a card may talk to all
            // only while no one else talks. An empty map also passes the all() check.
            talks.keys.all { it == from } && mayTalk(from) -> talks[from] = Talk(null, clock())
        }
        // On a change every client gets the new talker list. A refused or repeated on request gets
        // the current list back only to the sender, so its client learns the actual state, and an
        // off request that changed nothing gets no reply.
        return if (talks != before) listOf(Outgoing(Recipient.All, voiceMessage())) else if (message.on) listOf(Outgoing(Recipient.Player(from), voiceMessage())) else emptyList()
    }

    /** A running game without teams whose profile allows everyone to speak openly. */
    private fun openVoice(): Boolean {
        // Without a profile there is no open voice.
        val current = profile ?: return false
        // A mode that uses teams never has open voice, even when the profile allows it.
        return phase == Phase.RUNNING && !usesTeams(current) && current.openVoice
    }

    /** During a game only guns that still fight may speak. */
    private fun mayTalk(who: ProfileId): Boolean {
        // Outside a running game any player may speak.
        if (phase != Phase.RUNNING) return true
        // A profile without a player card, such as the game master, may not speak as a player
        // during a game. The game master's all talk is exempt through its admin flag.
        val gun = players[who]?.gunId ?: return false
        // The gun must be alive, not eliminated and not a spectator in the mode's states. A gun
        // that the mode does not list is refused.
        return mode?.states()?.firstOrNull { it.gunId == gun }?.let { it.alive && !it.eliminated && !it.spectator } ?: false
    }

    /** Ends talks that are too old, have lost their speaker or are no longer allowed. */
    private fun checkTalks(): List<Outgoing> {
        // The whole check uses one clock reading, so every talk is judged against the same now.
        val now = clock()
        val gone = talks.filter { (who, talk) ->
            val connected = who == gameMaster || players[who]?.connected == true
            // A talk ends when its speaker is gone, when team voice is off, when it runs longer
            // than MAX_TALK_MILLIS, when it is a non-admin open-channel talk in a running game
            // without open voice (for example a lobby talk carried into the start), or when its
            // non-admin speaker may no longer talk.
            !connected || profile?.teamVoice == false ||
                now - talk.sinceMillis > VoiceFrames.MAX_TALK_MILLIS ||
                phase == Phase.RUNNING && talk.channel == null && !talk.admin && !openVoice() ||
                !talk.admin && !mayTalk(who)
        }.keys
        // Nothing is broadcast on the common tick where no talk ended.
        if (gone.isEmpty()) return emptyList()
        gone.forEach { talks.remove(it) }
        return listOf(Outgoing(Recipient.All, voiceMessage()))
    }

    // Builds the talker list in the order talks were granted, because the map is linked.
    private fun voiceMessage(): ServerMessage.Voice =
        ServerMessage.Voice(talks.map { (who, talk) ->
            val player = players[who]
            // A talker without a player card is the game master: its gun is null and it shows the
            // game master's name, and an empty name if none is known.
            Talker(player?.gunId, player?.name ?: gameMasterName ?: "", talk.channel, talk.admin)
        })

    // Calls to mapOf(profile) in this class resolve to this member. It yields null without a
    // profile, without a field id, or when the maps resolver knows no map for that id.
    private fun mapOf(p: GameProfile?): MapInfo? = p?.fieldId?.let { maps(it) }

    // Merges a client's library into the session library. Example: if the sender brings a new map,
    // everyone receives the merged library; if the sender only lacks maps the server has, only the
    // sender gets the full library; if both are equal, nothing is sent.
    private fun syncLibrary(from: ProfileId, incoming: MapLibrary): List<Outgoing> {
        val merged = library.merge(incoming)
        if (merged != library) {
            library = merged
            return listOf(Outgoing(Recipient.All, ServerMessage.Library(merged)))
        }
        return if (incoming != library) listOf(Outgoing(Recipient.Player(from), ServerMessage.Library(library))) else emptyList()
    }

    // Reads the whole event log; gameStarted and the end statistics depend on it.
    fun events(): List<GameEvent> = eventLog.events()

    // A linked map keeps join order, which fixes the order of the lobby list, of the per-player
    // loops in tick and of the players added to a new mode in startNow.
    private val players = linkedMapOf<ProfileId, Player>()  // keyed by profile id

    /** The game master: joins without a gun and watches everything. */
    private var gameMaster: ProfileId? = null
    // leave clears only gameMaster, not this name; lobbyBroadcast reads the name only while
    // gameMaster is set.
    private var gameMasterName: String? = null

    /** Players who left on purpose outside the lobby — their gun ids stay taken. */
    private var departed = mutableListOf<Player>()

    // Starts in LOBBY. Only startNow sets RUNNING and only the EndGame effect sets ENDED, so a
    // lobby phase is never set again in the code shown.
    private var phase = Phase.LOBBY
    /** Round wall-clock start, for reading zone logs absolutely. */
    private var roundStartMillis = 0L
    // The zone last written to the text log, compared by equality, so each zone change gives
    // exactly one log line. startNow resets it.
    private var loggedZone: Zone? = null
    // Ids of supply drops already logged, so each drop is logged once when it appears and once
    // when it is gone.
    private val loggedDrops = mutableSetOf<String>()

    // Null until the first start, and kept after the game ends, so stateMessage and SetWeapon
    // still reach the finished mode.
    private var mode: GameMode? = null
    // The last GameEnded message, sent again to players who return after the end. startNow clears
    // it.
    private var result: ServerMessage.GameEnded? = null
    /** The profile of the lobby or of the running game. */
    private var profile: GameProfile? = null
    // Ratings are derived once from the stored host stats at construction. After that only
    // recordGame replaces them, using the result of the same store update.
    private var records = PlayerRatings.records(hostStats.load())

    // Server-side event sequence, starting at 1. record uses the value and then increments it, so
    // sequence numbers are unique and increase without gaps.
    private var nextSeq = 1L

    // At most one ping per gun; a new SetPing replaces the gun's earlier ping.
    private val pings = mutableMapOf<GunId, Ping>()

    /** Events for the watchers, flushed by [tick]; players get only the public ones. */
    private val watcherEvents = mutableListOf<GameEvent>()
    // Watchers seen on the previous tick. New members trigger a full send of pings and positions.
    private var lastWatchers = setOf<ProfileId>()

    /** Grenade number to the gun it was assigned to. */
    private val grenadeOwners = mutableMapOf<Int, GrenadeOwner>()
    /** Grenade hit counting per hit gun. */
    private val grenadeLocks = mutableMapOf<GunId, GrenadeLock>()
    // untilMillis is the clock value when the assignment expires: assignment time plus
    // GRENADE_ASSIGNMENT_MILLIS.
    private class GrenadeOwner(val gunId: GunId, val untilMillis: Long)

    /** The last reported positions and the pinged ones sent last. */
    private var positions = mutableMapOf<GunId, PlayerPosition>()
    // The mode's pinged positions as last sent. tick compares against it to decide whether
    // positions need a new broadcast.
    private var lastPinged = emptyList<PlayerPosition>()

    /** Virtual points of interest: landed supply drops and flags on the ground. */
    private var virtualPois = VirtualPoiTracker(emptyList())

    // channel null means everyone hears the talk, and a team id limits it to that team.
    // sinceMillis drives the MAX_TALK_MILLIS limit.
    private data class Talk(val channel: TeamId?, val sinceMillis: Long, val admin: Boolean = false)
    // Linked, so the Voice message lists talkers in the order they were granted.
    private val talks = linkedMapOf<ProfileId, Talk>()

    /**
     * A phone knocks — first contact, join or reconnect.
     * @param local true behind the local connection: only such a client
     * may take the game master seat.
     */
    fun join(hello: ClientMessage.Hello, local: Boolean = true): List<Outgoing> {
        // Every reply before the card is settled goes only to the connecting profile.
        val to = Recipient.Player(hello.profileId)
        // A schema mismatch is rejected before any state changes; the text is sent unchanged.
        if (hello.schemaVersion != SCHEMA_VERSION) return listOf(
            Outgoing(to, ServerMessage.Rejected(RejectReason.SCHEMA_VERSION, "Server: 1"))
        )
        // A game master request never gets a player card; on this path the departed list and the
        // players map are left untouched.
        if (hello.gameMaster) return joinAsGameMaster(hello, local)

        val out = mutableListOf<Outgoing>()
        // A player who left on purpose returns with the old card.
        departed.firstOrNull { it.profileId == hello.profileId }?.let {
            // A player who left on purpose is moved back into players with the old card (gun id,
            // team and last client seq), so the next lines treat the player as existing, and no
            // second PlayerJoined is recorded.
            departed.remove(it); players[it.profileId] = it
        }
        val existing = players[hello.profileId]
        // existing is read after the departed check, so a returning player counts as existing here
        // and also below, where it decides about the result resend after the end.
        val player = if (existing != null) {
            // The same profile is back: same card, same gun.
            existing.connected = true
            // Clearing the drop stamp stops the drop-out clock in tick, so a returning player is
            // not removed from the mode.
            existing.droppedAtMillis = null
            existing.name = hello.name
            existing
        } else {
            // A new player takes the lowest free gun id. When none is free the join is rejected
            // before anything is stored.
            val gunId = freeGunId()
                ?: return listOf(Outgoing(to, ServerMessage.Rejected(RejectReason.GAME_FULL)))
            Player(profileId = hello.profileId, name = hello.name, gunId = gunId, connected = true).also {
                players[hello.profileId] = it
                // A team is set only once a profile exists and its mode uses teams. In a lobby
                // without a profile new players have no team until applyProfile runs.
                profile?.let { running -> if (usesTeams(running)) it.team = defaultTeam(running) }
            }
        }
        // The phone's avatar if valid, else the stored one, else a default.
        player.avatar = hello.avatar.takeIf { isAvatar(it) } ?: player.avatar.takeIf { isAvatar(it) }
            ?: defaultAvatar(hello.profileId.value)

        if (existing == null) {
            // Only a new card records PlayerJoined; reconnects and returns after leaving on
            // purpose do not.
            record { seq, now -> GameEvent.PlayerJoined(gameId, seq, now, player.profileId, player.name, player.gunId) }
        }
        // Welcome carries lastClientSeq, so a reconnecting client knows which of its reported
        // events the server has already processed.
        out += Outgoing(to, welcome(player))
        if (player.profileId == hostProfileId || player.profileId in admins.players) {
            // The admin code goes only to the configured host and to listed admins, not to every
            // player.
            out += Outgoing(to, ServerMessage.AdminCode(admins.code))
        }
        // The library is sent only when it differs from an empty MapLibrary.
        if (library != MapLibrary()) out += Outgoing(to, ServerMessage.Library(library))
        out += lobbyBroadcast()
        // The newcomer gets every stored picture. Its own new picture follows in the next step
        // and, if it changed, is broadcast to all.
        out += pictureMessages(to)
        hello.picture?.let { out += setPicture(player, it) }

        // Guns stay blocked during a pending countdown.
        if (pendingStart != null) {
            // During a countdown a joining gun is blocked like all the others, until startNow or a
            // cancellation frees it.
            out += Outgoing(to, ServerMessage.GunControl(true))
        }
        if (phase == Phase.RUNNING) {
            // profile and mode are always set while RUNNING, because startNow sets both before the
            // phase changes.
            val running = checkNotNull(profile)
            // The start time comes from the recorded GameStarted event, so a late joiner sees the
            // same start and end times as everyone else.
            out += Outgoing(to, gameStarted(running))
            // addPlayer is called for reconnecting players too. The stored weapon choice is then
            // passed on, so it also holds for a late joiner.
            val effects = checkNotNull(mode).addPlayer(player.gunId, player.team, clock())
            mode?.setWeapon(player.gunId, player.kind, player.weapon)
            out += applyEffects(effects)
            // Only when the mode answers with no effects does the player get a gun state here:
            // blocked while the mode lists the gun as dead, else free with a full clip.
            if (effects.isEmpty()) out += Outgoing(to, gunControlFor(player.gunId, running))
            out += Outgoing(to, stateMessage())
            // The new player already has the state. The flag makes the next tick send it to
            // everyone else as well.
            stateDirty = true
        }
        // A player returning after the end gets the result and a free gun.
        val finished = result
        // Only a returning card gets the result and a free gun. A profile that joins for the first
        // time after the end gets neither.
        if (phase == Phase.ENDED && existing != null && finished != null) {
            out += Outgoing(to, finished)
            out += Outgoing(to, freeGun())
        }
        return out
    }

    private fun setAvatar(player: Player, avatar: Int): List<Outgoing> {
        // An invalid avatar or an unchanged one sends nothing.
        if (!isAvatar(avatar) || avatar == player.avatar) return emptyList()
        player.avatar = avatar
        return listOf(lobbyBroadcast())
    }

    /**
     * Drops a connection without ending anything: the player may come back
     * with the same profile. The drop-out clock starts.
     */
    fun leave(profileId: ProfileId): List<Outgoing> {
        // A leaving game master only frees the seat; no event is recorded and nothing is
        // broadcast.
        if (profileId == gameMaster) {
            gameMaster = null
            return emptyList()
        }
        val player = players[profileId] ?: return emptyList()
        // A second disconnect for the same card is ignored, so PlayerLeft is recorded once per
        // drop.
        if (!player.connected) return emptyList()
        player.connected = false
        // The stamp is set in every phase, but only tick during a running game acts on it: after
        // DROP_OUT_MILLIS the mode removes the gun, while the card itself stays.
        player.droppedAtMillis = clock()
        record { seq, now -> GameEvent.PlayerLeft(gameId, seq, now, profileId, player.gunId) }
        return listOf(lobbyBroadcast())
    }

    // speaker is the talker's gun id value, or 0 for a talker without a player card, such as the
    // game master.
    data class VoiceRoute(val speaker: Int, val listeners: Set<ProfileId>)

    /** Routes a message; without a player card only the game master is heard. */
    fun handle(from: ProfileId, message: ClientMessage): List<Outgoing> {
        /**
         * Without a card, only the game master is served; every other profile is ignored,
         * including a Hello, so first contact must go through join.
         */
        val player = players[from] ?: return if (from == gameMaster) handleGameMaster(from, message) else emptyList()
        return when (message) {
            is ClientMessage.Hello -> join(message)
            is ClientMessage.Report -> report(player, message.events)
            is ClientMessage.SetAvatar -> setAvatar(player, message.avatar)
            is ClientMessage.SetAvatarPicture -> setPicture(player, message.picture)
            is ClientMessage.SetProfile -> setProfile(from, message.profile)
            is ClientMessage.SetTeam -> setTeam(from, message.player, message.team)
            is ClientMessage.KickPlayer -> kick(from, message.player)
            // Unlike a dropped connection, leaving on purpose removes the card at once.
            ClientMessage.Leave -> leaveOnPurpose(player)
            is ClientMessage.StartGame -> start(from, message.profile)
            // Needs host rights; during a countdown it cancels the start instead of ending a game.
            ClientMessage.EndGame -> endByHost(from)
            is ClientMessage.ClaimAdmin -> claimAdmin(from, message.code)
            // Only someone who passes controls() may replace the code.
            ClientMessage.NewAdminCode -> newAdminCode(from)
            is ClientMessage.RemoveAdmin -> removeAdmin(from, message.player)
            // handle never reopens the lobby; every sender, the host included, gets NOT_HOST.
            ClientMessage.OpenLobby -> listOf(Outgoing(Recipient.Player(from), ServerMessage.Rejected(RejectReason.NOT_HOST)))
            is ClientMessage.ReportPosition -> reportPosition(player, message.position)
            is ClientMessage.SetPing -> { pings[player.gunId] = Ping(player.gunId, message.latitude, message.longitude, clock()); pingMessages() }
            // Clearing a ping that does not exist sends nothing.
            ClientMessage.ClearPing -> if (pings.remove(player.gunId) != null) pingMessages() else emptyList()
            is ClientMessage.UseItem -> useItem(player, message.code)
            is ClientMessage.SyncLibrary -> syncLibrary(from, message.library)
            is ClientMessage.Talk -> talk(from, message)
            // Sonar is only recorded when the mode accepts it; see useSonar.
            ClientMessage.UseSonar -> useSonar(player)
            // No event is recorded for the shield; an accepted use only marks the state for
            // broadcast.
            ClientMessage.UseHazardShield -> useHazardShield(player)
            ClientMessage.UseGrenade -> {
                // Grenade use only counts in a running game and only when the mode accepts it.
                if (phase == Phase.RUNNING && mode?.useGrenade(player.gunId, clock()) == true) stateDirty = true
                // Positions are marked even when the mode refuses, so the sender gets a fresh
                // position view on the next tick.
                positionsDirty = true
                emptyList()
            }
            is ClientMessage.ThrowGrenade -> {
                // Only an accepted throw records GrenadeThrown with the target coordinates.
                if (phase == Phase.RUNNING && mode?.throwGrenade(player.gunId, message.latitude, message.longitude, clock()) == true) {
                    record { seq, now -> GameEvent.GrenadeThrown(gameId, seq, now, player.gunId, message.latitude, message.longitude) }
                    stateDirty = true
                }
                // Set in every case; seesInThrowRadius in sharesWith can change what a player may
                // see.
                positionsDirty = true
                emptyList()
            }
            is ClientMessage.SetWeapon -> {
                // Kept on the player, so it also applies to the next game.
                player.kind = message.kind; player.weapon = message.weapon
                // Before the first game there is no mode and the choice is only stored on the
                // card. After the end it still reaches the finished mode.
                mode?.setWeapon(player.gunId, message.kind, message.weapon)
                // tick ignores this flag while mode is null, so setting it before any game sends
                // nothing.
                stateDirty = true
                emptyList()
            }
            is ClientMessage.CallAirstrike -> {
                // Only an accepted call records AirstrikeCalled; a refused one changes nothing and
                // sends nothing.
                if (phase == Phase.RUNNING && mode?.callAirstrike(player.gunId, message.latitude, message.longitude, clock()) == true) {
                    record { seq, now -> GameEvent.AirstrikeCalled(gameId, seq, now, player.gunId, message.latitude, message.longitude) }
                    stateDirty = true
                }
                emptyList()
            }
        }
    }

    // Without a mode, or outside a running game, sonar is ignored without a reply.
    private fun useSonar(player: Player): List<Outgoing> {
        val current = mode ?: return emptyList()
        if (phase == Phase.RUNNING && current.useSonar(player.gunId, clock())) {
            // The pulse is recorded, so watchers see it, and through public() all players do too.
            record { seq, now -> GameEvent.SonarPulsed(gameId, seq, now, player.gunId) }
            stateDirty = true
            // Sonar widens sharesWith for its user until sonarUntil, so positions are sent again
            // on the next tick.
            positionsDirty = true
        }
        return emptyList()
    }

    private fun useHazardShield(player: Player): List<Outgoing> {
        val current = mode ?: return emptyList()
        // An accepted shield only marks the state; nothing is recorded.
        if (phase == Phase.RUNNING && current.useHazardShield(player.gunId, clock())) stateDirty = true
        return emptyList()
    }

    /** A scanned code; unreadable codes are ignored. */
    private fun useItem(player: Player, text: String): List<Outgoing> {
        // A code that PoiCode cannot parse gets no reply at all, not even an item result.
        val code = PoiCode.parse(text) ?: return emptyList()
        val use = use(player, code)
        // Only the scanning player learns the outcome.
        return listOf(itemResult(player, code, use))
    }

    /** Uses landed supply drops and lying flags for the players standing at them. */
    private fun checkVirtualPois(): List<Outgoing> {
        // Uses every target that is in reach. Outcomes are accepted only through the tracker, so
        // each player and target pair is not handled again before the tracker allows it.
        val now = clock()
        val current = checkNotNull(mode)
        // Only drops that have already landed count. Despite the name, this list also contains the
        // flags.
        val drops = current.drops().filter { it.landed(now) }.map {
            VirtualPoiTracker.Target("drop-${it.id}", it.code, it.latitude, it.longitude, it.radiusMeters)
        } + current.flags().mapNotNull { flag ->
            val latitude = flag.latitude ?: return@mapNotNull null
            val longitude = flag.longitude ?: return@mapNotNull null
            // Ids are prefixed with drop- and flag-, so a drop id never collides with a flag's
            // team value.
            VirtualPoiTracker.Target("flag-${flag.team.value}", flag.code, latitude, longitude, VirtualPois.DEFAULT_RADIUS_METERS)
        }
        // Nothing to check when the tracker has no fixed points and there are no landed drops or
        // placed flags.
        if (virtualPois.isEmpty && drops.isEmpty()) return emptyList()
        val due = mutableListOf<Pair<Player, VirtualPoiTracker.Target>>()
        for (player in players.values) {
            // A disconnected player's tracker state is forgotten, so a later return is checked
            // from scratch.
            if (!player.connected) {
                virtualPois.forget(player.gunId)
                continue
            }
            // The player's last reported position is passed even when null; the tracker decides
            // which targets are due.
            for (target in virtualPois.due(player.gunId, positions[player.gunId], now, drops)) due += player to target
        }
        val out = mutableListOf<Outgoing>()
        for ((player, target) in due) {
            // A control point only goes to a team with more living players on it than any other team.
            if (target.code.type == PoiType.CONTROL_POINT && !outnumbers(player.gunId, virtualPois.inside(target))) continue
            val use = use(player, target.code)
            // The result goes out only when the tracker accepts the outcome as used for this
            // player and target.
            if (virtualPois.used(player.gunId, target, use.outcome, now)) out += itemResult(player, target.code, use)
        }
        return out
    }

    private fun outnumbers(gunId: GunId, inside: Set<GunId>): Boolean {
        // Only living guns inside the point count; guns without a team are left out of the team
        // counts.
        val states = checkNotNull(mode).states().filter { it.alive && it.gunId in inside }
        // A dead gun, a gun outside the point or a gun without a team never outnumbers.
        val team = states.firstOrNull { it.gunId == gunId }?.team ?: return false
        val counts = states.mapNotNull { it.team }.groupingBy { it }.eachCount()
        val mine = counts[team] ?: 0
        // The count must be strictly greater than every other team's. Example: 2 against 2 gives
        // false, 3 against 2 gives true, and a player alone on the point gives true.
        return counts.none { (other, count) -> other != team && count >= mine }
    }

    // Only the using player receives the result, with the code text and every detail of the use.
    private fun itemResult(player: Player, code: PoiCode, use: ItemUse): Outgoing =
        Outgoing(Recipient.Player(player.profileId),
            ServerMessage.ItemResult(code.text, use.outcome, use.amount, use.retryAtMillis, use.loot, use.weapon))

    // Scanned codes and virtual points share this path, so both follow the same logging and state
    // rules.
    private fun use(player: Player, code: PoiCode): ItemUse {
        val currentMode = mode
        // Outside a running game the mode is not asked at all, and the outcome is NOT_RUNNING.
        val use = if (phase == Phase.RUNNING && currentMode != null) currentMode.useItem(player.gunId, code, clock())
            else ItemUse(ItemOutcome.NOT_RUNNING)
        // Only outcomes in USED are recorded and mark the state for broadcast; refused uses leave
        // no event.
        if (use.outcome in USED) {
            record { seq, now -> GameEvent.ItemUsed(gameId, seq, now, player.gunId, code.text, use.outcome, use.amount) }
            stateDirty = true
        }
        return use
    }

    private fun freeGunId(): GunId? {
        // Guns of departed players stay taken. Kicked players, and players who left during the
        // lobby, free their ids.
        val taken = (players.values + departed).map { it.gunId.value }.toSet()
        // Picks the lowest free value in GunId.RANGE, and null when all are taken, which join
        // turns into GAME_FULL.
        return GunId.RANGE.firstOrNull { it !in taken }?.let { GunId(it) }
    }

    // The host flag is true for everyone on an open server and otherwise only for the configured
    // host; admins and the game master do not get it here.
    private fun welcome(player: Player) = ServerMessage.Welcome(
        SCHEMA_VERSION, gameId, player.gunId,
        hostProfileId == null && !requireAdmin || hostProfileId == player.profileId, player.lastClientSeq
    )

    // One snapshot of the lobby for all clients, sent after nearly every change to cards, teams,
    // profile or phase.
    private fun lobbyBroadcast(): Outgoing {
        // Departed players are listed after the current ones, marked as left and not connected.
        // The host name is the seated game master's name, else the configured host player's name.
        val lobby = ServerMessage.Lobby(
            phase,
            players.values.map { PlayerInfo(it.profileId, it.name, it.gunId, it.connected, it.team, records[it.profileId]?.rating, it.profileId == hostProfileId, it.profileId in admins.players, avatar = it.avatar) } +
                departed.map { PlayerInfo(it.profileId, it.name, it.gunId, connected = false, team = it.team, left = true, avatar = it.avatar) },
            profile,
            gameMasterName?.takeIf { gameMaster != null } ?: hostProfileId?.let { players[it] }?.name,
            pendingStart?.let { (it.second - clock()).coerceAtLeast(0L) },
            mapOf(profile)
        )
        // The countdown field is the time left, never negative, because tick may run after the
        // start time.
        return Outgoing(Recipient.All, lobby)
    }

    // Reads the last GameStarted event, so a GameStarted event must already be recorded; startNow
    // records it before calling this.
    private fun gameStarted(profile: GameProfile): ServerMessage.GameStarted =
        events().filterIsInstance<GameEvent.GameStarted>().last().let {
            // The end time is start plus duration. Example: a start at 1_000_000 ms and 600 s give
            // an end at 1_600_000 ms.
            ServerMessage.GameStarted(profile, it.timeMillis, profile.durationSeconds * 1000L + it.timeMillis)
        }

    // Frees every gun with the profile's clip size; without a profile the clip size is null.
    private fun freeGun(): ServerMessage.GunControl =
        ServerMessage.GunControl(false, profile?.clipSize)

    /** One player's gun state: blocked while dead, else free with a full clip. */
    private fun gunControlFor(gunId: GunId, running: GameProfile): ServerMessage.GunControl {
        // Only a gun that the mode lists as not alive counts as dead; an unknown gun gets a free
        // gun.
        val dead = checkNotNull(mode).states().firstOrNull { it.gunId == gunId }?.alive == false
        return if (dead) ServerMessage.GunControl(true) else ServerMessage.GunControl(false, running.clipSize)
    }

    // Requires a mode; tick checks for one before calling this.
    private fun stateMessage(): ServerMessage.State {
        val m = checkNotNull(mode)
        // The time stamp is taken with each call, so each State message carries the time it was
        // built.
        return ServerMessage.State(
            clock(), m.states(), m.teamScores(), m.zone(), m.strikes(), m.controlPoints(), m.drops(),
            m.lootTaken(), m.assault(), m.flags(), m.fieldHazard()
        )
    }

    // -- tick ---------------------------------------------------------

    /** Player positions need a fresh broadcast. */
    private var positionsDirty = false

    /** The game state needs a fresh broadcast. */
    private var stateDirty = false

    /** Runs countdown, mode, talks and drop-out clocks and broadcasts what changed. */
    fun tick(): List<Outgoing> {
        // The order of steps matters: a due start runs first, so the new mode ticks in the same
        // call, and events recorded by every step are flushed before the broadcasts at the end.
        val out = mutableListOf<Outgoing>()

        // The countdown ends once the clock reaches the stored time. pendingStart is cleared
        // before startNow, which checks nothing about it.
        pendingStart?.let { (start, at) -> if (clock() >= at) { pendingStart = null; out += startNow(start) } }
        // The mode's tick effects, such as damage, respawns or the game end, are applied at once.
        if (phase == Phase.RUNNING) out += applyEffects(checkNotNull(mode).onTick(clock()))
        // A changed list of pinged positions forces a position broadcast.
        if (phase == Phase.RUNNING && checkNotNull(mode).pinged() != lastPinged) positionsDirty = true
        // Log lines are only written while the game runs, so a game that ended in the mode tick
        // above logs nothing more.
        if (phase == Phase.RUNNING) logZoneAndDrops()
        // Virtual points are checked on every running tick, not only when positions arrive.
        if (phase == Phase.RUNNING) out += checkVirtualPois()

        // Talks are checked in every phase, so timeouts also apply in the lobby.
        out += checkTalks()
        if (phase == Phase.RUNNING) {
            players.values.forEach { player ->
                val droppedAt = player.droppedAtMillis ?: return@forEach
                // Example: a player dropped at 100_000 ms is removed from the mode at the first
                // tick with a clock of 160_000 ms or more. The card stays, and the cleared stamp
                // makes this happen once.
                if (clock() - droppedAt >= DROP_OUT_MILLIS) {
                    player.droppedAtMillis = null
                    out += applyEffects(checkNotNull(mode).removePlayer(player.gunId, clock()))
                }
            }
        }

        // The game master and every connected player who watches.
        val watchers = watchers().toSet()
        // New watchers see all pings and positions at once.
        if (watchers != lastWatchers) {
            // Only newly added watchers get pings now and positions on this tick; watchers who
            // leave just update the set.
            if ((watchers - lastWatchers).isNotEmpty()) { positionsDirty = true; out += pingMessages() }
            lastWatchers = watchers
        }
        if (watcherEvents.isNotEmpty()) {
            // The queue is copied before clearing, so later records do not alter the message
            // already built.
            val since = ServerMessage.Events(watcherEvents.toList())
            watcherEvents.clear()
            // Watchers receive every queued event.
            watchers.forEach { out += Outgoing(Recipient.Player(it), since) }
            // Players still in the fight get only the public events.
            val public = since.events.filter { it.public() }
            // Connected non-watchers receive only the public events. The game master is a watcher
            // and so is not sent them twice.
            if (public.isNotEmpty()) players.values.filter { it.connected && it.profileId !in watchers }
                .forEach { out += Outgoing(Recipient.Player(it.profileId), ServerMessage.Events(public)) }
        }
        if (positionsDirty) {
            positionsDirty = false
            // Each connected player gets a separately filtered list; see positionMessages.
            out += positionMessages()
        }
        // Without a mode nothing is sent, and the flag stays set until a mode exists.
        if (stateDirty && mode != null) {
            stateDirty = false
            // One State message per tick at most, however many changes set the flag.
            out += Outgoing(Recipient.All, stateMessage())
        }
        return out
    }

    // -- pre-game -----------------------------------------------------

    /** The profile of a requested start and the time its countdown ends. */
    private var pendingStart: Pair<GameProfile, Long>? = null

    /** Whether [viewer] may see [gunId]'s position and pings: itself, teammates, as a watcher, by sonar, grenade radius or a carried flag. */
    private fun sharesWith(viewer: Player, gunId: GunId): Boolean {
        // A gun without a card is never shared.
        val other = playerByGun(gunId) ?: return false
        // Sharing by team only applies in modes that use teams.
        val teamMode = profile?.let(::usesTeams) == true
        // Shared are: the viewer itself, teammates in team modes, everyone for an eliminated
        // watcher, everyone during the viewer's sonar, guns in the viewer's throw radius, and any
        // gun that carries a flag, which every viewer sees.
        return other === viewer ||
            teamMode && other.team != null && other.team == viewer.team ||
            watching(viewer) ||
            (mode?.sonarUntil(viewer.gunId) ?: 0L) > clock() ||
            mode?.seesInThrowRadius(viewer.gunId, gunId, clock()) == true ||
            mode?.flags()?.any { flag -> flag.carrier == gunId } == true
    }

    /** Eliminated players watch the rest of the running game. */
    private fun watching(player: Player): Boolean = phase == Phase.RUNNING && mode?.states()?.firstOrNull { it.gunId == player.gunId }?.eliminated == true

    /** The game master and every connected watching player. */
    private fun watchers(): List<ProfileId> = listOfNotNull(gameMaster) + players.values.filter { it.connected && watching(it) }.map { it.profileId }

    /** All pings to the game master, the shared ones to each player. */
    private fun pingMessages(): List<Outgoing> {
        // Sorted by gun id, so lists are stable between sends.
        val ordered = pings.values.sortedBy { it.gunId.value }
        return buildList {
            // The game master gets every ping.
            gameMaster?.let { add(Outgoing(Recipient.Player(it), ServerMessage.Pings(ordered))) }
            // Each connected player gets only the pings of guns shared with them; disconnected
            // players get nothing.
            players.values.filter { it.connected }.forEach { player ->
                add(Outgoing(Recipient.Player(player.profileId), ServerMessage.Pings(ordered.filter { sharesWith(player, it.gunId) })))
            }
        }
    }

    // Positions are stored in every phase, so the lobby and watchers see movement before a game
    // starts.
    private fun reportPosition(player: Player, position: Position): List<Outgoing> {
        positions[player.gunId] = PlayerPosition(player.gunId, position, clock())
        positionsDirty = true
        // The mode learns about positions only while running.
        if (phase == Phase.RUNNING) mode?.onPosition(player.gunId, position, clock())
        return emptyList()
    }

    /** All positions to the game master; to each player the shared ones plus the pinged rest. */
    private fun positionMessages(): List<Outgoing> {
        // Sorted by gun id, like the ping lists.
        val ordered = positions.values.sortedBy { it.gunId.value }
        // Pinged positions come from the mode only while running.
        val pinged = if (phase == Phase.RUNNING) mode?.pinged() ?: emptyList() else emptyList()
        // Stored here, so tick's comparison is against what was actually sent.
        lastPinged = pinged
        return buildList {
            // The game master gets every position.
            gameMaster?.let { add(Outgoing(Recipient.Player(it), ServerMessage.Positions(ordered))) }
            // A player gets shared positions plus pinged positions of guns not already shared, so
            // no gun appears twice. Example: a teammate is in the shared part; a pinged enemy is
            // added from the pinged part.
            players.values.filter { it.connected }.forEach { player ->
                add(Outgoing(Recipient.Player(player.profileId),
                    ServerMessage.Positions(ordered.filter { sharesWith(player, it.gunId) } + pinged.filter { !sharesWith(player, it.gunId) })))
            }
        }
    }

    // -- game master --------------------------------------------------

    private fun handleGameMaster(from: ProfileId, message: ClientMessage): List<Outgoing> = when (message) {
        is ClientMessage.SetProfile -> setProfile(from, message.profile)
        is ClientMessage.SetTeam -> setTeam(from, message.player, message.team)
        is ClientMessage.KickPlayer -> kick(from, message.player)
        is ClientMessage.StartGame -> start(from, message.profile)
        // The game master passes controls() through its seat, so it may end games and cancel
        // countdowns.
        ClientMessage.EndGame -> endByHost(from)
        is ClientMessage.SyncLibrary -> syncLibrary(from, message.library)
        is ClientMessage.Talk -> talk(from, message)
        // The game master may rotate the code; the new code also reaches it through newAdminCode's
        // recipient list.
        ClientMessage.NewAdminCode -> newAdminCode(from)
        is ClientMessage.RemoveAdmin -> removeAdmin(from, message.player)
        // The game master gets the same NOT_HOST answer as players.
        ClientMessage.OpenLobby -> listOf(Outgoing(Recipient.Player(from), ServerMessage.Rejected(RejectReason.NOT_HOST)))
        else -> emptyList() // everything else needs a player card
    }

    // Grants the game master seat, which has no gun, no card and no team.
    private fun joinAsGameMaster(hello: ClientMessage.Hello, local: Boolean): List<Outgoing> {
        val to = Recipient.Player(hello.profileId)
        // Refused unless the connection is local, the profile is the configured host when one is
        // set, and the profile has no player card. A later accepted join takes the seat from the
        // current game master.
        if (!local || hostProfileId != null && hello.profileId != hostProfileId || players.containsKey(hello.profileId))
            return listOf(Outgoing(to, ServerMessage.Rejected(RejectReason.NOT_HOST)))
        gameMaster = hello.profileId
        gameMasterName = hello.name
        // The Welcome has no gun, the host flag and a client sequence of 0.
        val out = mutableListOf(Outgoing(to, ServerMessage.Welcome(SCHEMA_VERSION, gameId, null, true, 0L)))
        out += lobbyBroadcast()
        out += pictureMessages(to)
        // The game master always receives the admin code.
        out += Outgoing(to, ServerMessage.AdminCode(admins.code))
        if (library != MapLibrary()) out += Outgoing(to, ServerMessage.Library(library))
        // A game master joining a running game gets the start times and state; after the end, the
        // stored result.
        when (phase) {
            Phase.RUNNING -> {
                out += Outgoing(to, gameStarted(checkNotNull(profile)))
                out += Outgoing(to, stateMessage())
            }
            Phase.ENDED -> result?.let { out += Outgoing(to, it) }
            else -> {}
        }
        return out
    }

    private fun setProfile(from: ProfileId, requested: GameProfile): List<Outgoing> {
        // The profile is normalized before the check, so the stored profile is always the
        // normalized one.
        val newProfile = requested.normalized()
        // Refused unless the sender has host rights, the phase is LOBBY with no countdown, and the
        // mode id is known.
        val reject = lobbyHostCheck(from, newProfile)
        if (reject != null) return reject
        // applyProfile also repairs every player's team for the new profile.
        applyProfile(newProfile)
        return listOf(lobbyBroadcast())
    }

    private fun setTeam(from: ProfileId, target: ProfileId, team: TeamId): List<Outgoing> {
        // Checked against the current profile, so the unknown-mode rule applies to it rather than
        // to any new value.
        val running = profile
        val reject = lobbyHostCheck(from, running)
        if (reject != null) return reject
        val player = players[target]
        // Ignored silently without a profile, in modes without teams, for a team value at or above
        // the team count, or for an unknown target. Example: with 2 teams, team 2 is ignored.
        if (running == null || !usesTeams(running) || team.value >= running.teams || player == null) return emptyList()
        player.team = team
        return listOf(lobbyBroadcast())
    }

    /** Leaves for good; outside the lobby the card is kept for a return. */
    private fun leaveOnPurpose(player: Player): List<Outgoing> {
        // The card, the position and the ping go at once. A talk by this player ends on the next
        // tick, because checkTalks no longer finds a connected card.
        players.remove(player.profileId)
        positions.remove(player.gunId)
        pings.remove(player.gunId)
        // Only outside the lobby is the card kept in departed, so the gun id stays taken and a
        // return reuses it. In the lobby the gun id becomes free.
        if (phase != Phase.LOBBY) departed += player
        // PlayerLeft is recorded in every phase, also when a drop was already recorded for the
        // same card.
        record { seq, now -> GameEvent.PlayerLeft(gameId, seq, now, player.profileId, player.gunId) }
        val out = mutableListOf(lobbyBroadcast())
        // In a running game the mode removes the gun at once, with no drop-out wait.
        if (phase == Phase.RUNNING) out += applyEffects(checkNotNull(mode).removePlayer(player.gunId, clock()))
        return out
    }

    private fun kick(from: ProfileId, target: ProfileId): List<Outgoing> {
        // Kicking needs host rights and the lobby phase without a countdown.
        val reject = lobbyHostCheck(from, profile)
        if (reject != null) return reject
        val player = players[target]
        // No one can kick themselves; an unknown target is ignored.
        if (player == null || target == from) return emptyList()
        // The card is not kept in departed, so the kicked profile may join again with a new card
        // and the lowest free gun.
        players.remove(target)
        positions.remove(player.gunId)
        pings.remove(player.gunId)
        record { seq, now -> GameEvent.PlayerLeft(gameId, seq, now, target, player.gunId) }
        // The kicked player gets KICKED directly, and everyone gets the lobby without them.
        return listOf(Outgoing(Recipient.Player(target), ServerMessage.Rejected(RejectReason.KICKED)), lobbyBroadcast())
    }

    /** Connected players. */
    private fun playingCount() = players.values.count { it.connected }

    /** Lobby changes: only by the host and only while nothing runs or counts down. */
    private fun lobbyHostCheck(from: ProfileId, newProfile: GameProfile?): List<Outgoing>? = when {
        // Rights are checked first, then the phase, then the mode, so a non-host learns nothing
        // about the phase.
        !controls(from) -> listOf(Outgoing(Recipient.Player(from), ServerMessage.Rejected(RejectReason.NOT_HOST)))
        // A running or ended game, or a running countdown, blocks every lobby change.
        phase != Phase.LOBBY || pendingStart != null -> listOf(Outgoing(Recipient.Player(from), ServerMessage.Rejected(RejectReason.WRONG_PHASE)))
        // An unknown mode id is reported as WRONG_PHASE with the id in the text.
        newProfile != null && modes.none { it.modeId == newProfile.modeId } ->
            listOf(Outgoing(Recipient.Player(from), ServerMessage.Rejected(RejectReason.WRONG_PHASE, "Unknown mode ${newProfile.modeId}")))
        else -> null
    }

    /**
     * Keeps gun ids and names. Teams are cleared for modes without teams;
     * players without a valid team, or everyone when switching to running
     * man, get the default team.
     */
    private fun applyProfile(newProfile: GameProfile) {
        // The previous profile is needed to detect a switch into mode "rm".
        val previous = profile
        profile = newProfile
        // Modes without teams clear every player's team, disconnected ones included.
        if (!usesTeams(newProfile)) { players.values.forEach { it.team = null }; return }
        // Switching into "rm" from another mode or from no profile reassigns every player to the
        // default team.
        val joinedPursuit = newProfile.modeId == "rm" && previous?.modeId != "rm"
        players.values.forEach { player ->
            if (joinedPursuit || player.team == null || player.team!!.value >= newProfile.teams) {
                player.team = null
                player.team = defaultTeam(newProfile)
            }
        }
    }

    /** Hunters in running man, else the smallest team. */
    private fun defaultTeam(p: GameProfile): TeamId = if (p.modeId == "rm") HUNTER_TEAM else smallestTeam(p.teams)

    // An unknown mode id counts as a mode without teams.
    private fun usesTeams(p: GameProfile) = modes.firstOrNull { it.modeId == p.modeId }?.usesTeams == true

    // Counts every card, connected or not, and minBy takes the first minimum, so ties go to the
    // lowest team. Example: counts 2, 1, 1 give team 1. Needs at least one team, since minBy
    // throws on an empty range.
    private fun smallestTeam(teams: Int): TeamId = TeamId((0 until teams).minBy { team ->
        players.values.count { it.team?.value == team }
    })

    private fun start(from: ProfileId, requested: GameProfile): List<Outgoing> {
        // Control points from the profile's map are added before the checks, so map issues are
        // judged on the final profile.
        val newProfile = requested.normalized().withMapControlPoints()
        val reject = lobbyHostCheck(from, newProfile)
        if (reject != null) return reject
        val blockers = newProfile.mapIssues().filter { it.blocking }
        // Every blocking map issue is listed in one rejection, joined with "; ".
        if (blockers.isNotEmpty()) return listOf(Outgoing(Recipient.Player(from), ServerMessage.Rejected(RejectReason.MAP_INCOMPLETE, blockers.joinToString("; "))))
        // For mode "br", only connected players count toward the minimum.
        if (newProfile.modeId == "br" && playingCount() < BATTLE_ROYALE_MIN_PLAYERS)
            return listOf(Outgoing(Recipient.Player(from), ServerMessage.Rejected(RejectReason.TOO_FEW_PLAYERS)))
        if (newProfile.modeId == "rm") {
            // Running man needs exactly one runner and at least one hunter.
            val humans = players.values.filter { it.connected }
            // Only connected players count: there must be exactly one runner and at least one
            // hunter, else NEEDS_RUNNER.
            val runners = humans.count { it.team == RUNNER_TEAM }
            val hunters = runners == 1 && humans.any { it.team == HUNTER_TEAM }
            if (!hunters) return listOf(Outgoing(Recipient.Player(from), ServerMessage.Rejected(RejectReason.NEEDS_RUNNER)))
        }
        // With no countdown the game starts in this call.
        if (newProfile.startCountdownSeconds == 0) return startNow(newProfile)
        // The profile is applied now, so the lobby shows the teams the game will use.
        applyProfile(newProfile)
        // Example: a countdown of 10 s at clock 5_000 ms sets the start to 15_000 ms, and tick
        // starts the game on the first call at or after that.
        pendingStart = newProfile to clock() + newProfile.startCountdownSeconds * 1000L
        // All guns are blocked until startNow or a cancellation frees them.
        return listOf(lobbyBroadcast(), Outgoing(Recipient.All, ServerMessage.GunControl(true)))
    }

    private fun newAdminCode(from: ProfileId): List<Outgoing> {
        if (!controls(from)) return listOf(Outgoing(Recipient.Player(from), ServerMessage.Rejected(RejectReason.NOT_HOST)))
        // The old code stops working at once. Wrong-try counts are kept.
        admins = admins.copy(code = de.fenvizo.shared.newAdminCode())
        // Saved before anyone is told, so the new code survives a restart.
        adminStore.save(admins)
        log("New admin code ${admins.code}")
        // Sent to the host, the game master and every admin.
        val code = ServerMessage.AdminCode(admins.code)
        // Host, game master and every admin get the code, each once, even when one profile holds
        // several roles.
        return (listOfNotNull(hostProfileId, gameMaster) + admins.players).distinct().map { Outgoing(Recipient.Player(it), code) }
    }

    private fun removeAdmin(from: ProfileId, player: ProfileId): List<Outgoing> {
        // Any profile that passes controls() may remove any admin.
        if (!controls(from)) return listOf(Outgoing(Recipient.Player(from), ServerMessage.Rejected(RejectReason.NOT_HOST)))
        // An unknown player changes nothing and sends nothing.
        if (player !in admins.players) return emptyList()
        admins = admins.copy(players = admins.players - player)
        adminStore.save(admins)
        log("Admin removed: ${players[player]?.name ?: player}")
        // The lobby broadcast updates the admin marks.
        return listOf(lobbyBroadcast())
    }

    private fun endByHost(from: ProfileId): List<Outgoing> {
        // Rights are checked before anything else, also during a countdown.
        if (!controls(from)) return listOf(Outgoing(Recipient.Player(from), ServerMessage.Rejected(RejectReason.NOT_HOST)))
        // A pending countdown is cancelled instead.
        if (pendingStart != null) {
            // Cancelling a countdown returns to the plain lobby; the free-gun message undoes the
            // block from start.
            pendingStart = null
            return listOf(lobbyBroadcast(), Outgoing(Recipient.All, freeGun()))
        }
        // Outside a running game there is nothing to end.
        if (phase != Phase.RUNNING) return emptyList()
        // Goes through the same EndGame path as a mode-driven end, so statistics, ratings and the
        // result behave the same.
        return applyEffects(listOf(ModeEffect.EndGame(EndReason.ENDED_BY_HOST)))
    }

    private fun startNow(newProfile: GameProfile): List<Outgoing> {
        // lobbyHostCheck has already ensured a factory exists for this mode id.
        val factory = modes.first { it.modeId == newProfile.modeId }
        val now = clock()
        // The mode gets the start time and the profile's map, or null without one.
        val start = factory.create(newProfile, now, mapOf(newProfile))
        // Modes without their own drops get random supply drops when drops are on.
        val built = if (newProfile.supplyDrops && newProfile.modeId !in OWN_DROPS)
            // Random drops wrap the mode only when drops are on and the mode id is not in
            // OWN_DROPS.
            RandomDrops(start, newProfile, now, mapOf(newProfile)) else start
        // Teams are made valid before the players are added to the mode.
        applyProfile(newProfile)
        mode = built
        phase = Phase.RUNNING
        // The previous result is cleared, so returning players no longer get it.
        result = null
        // The fixed points of the profile seed the tracker; landed drops and flags are added on
        // each tick.
        virtualPois = VirtualPoiTracker(newProfile.visiblePois())
        grenadeOwners.clear()
        // Grenade ownership and hit counting start fresh each game.
        grenadeLocks.clear()
        // Zone and drop log times are counted from this start.
        roundStartMillis = now
        loggedZone = null
        loggedDrops.clear()
        // GameStarted is recorded before gameStarted() is called, because it reads this event's
        // time.
        record { seq, t -> GameEvent.GameStarted(gameId, seq, t, newProfile) }
        val out = mutableListOf(Outgoing(Recipient.All, gameStarted(newProfile)))
        out += lobbyBroadcast()
        // Every card is added, connected or not, in join order, together with its stored weapon
        // choice.
        players.values.forEach { player ->
            out += applyEffects(built.addPlayer(player.gunId, player.team, now))
            built.setWeapon(player.gunId, player.kind, player.weapon)
        }
        // The first state goes out in this call. The flag is then cleared, because the message
        // already covers the effects of adding the players.
        out += Outgoing(Recipient.All, stateMessage())
        stateDirty = false
        return out
    }

    private fun claimAdmin(from: ProfileId, code: String): List<Outgoing> {
        val sender = Recipient.Player(from)
        // Wrong tries are kept per profile for the life of the server; a correct code does not
        // reset them.
        val tries = wrongAdminTries[from] ?: 0
        // From MAX_ADMIN_TRIES wrong tries on, even the right code fails and counts as another
        // wrong try. Example: after 5 wrong codes the correct one is refused. Surrounding
        // whitespace is ignored.
        if (tries < MAX_ADMIN_TRIES && code.trim() == admins.code) {
            if (from !in admins.players) {
                // A claim that succeeds adds the profile once, saves the roster and logs it;
                // claiming again only resends the code.
                admins = admins.copy(players = admins.players + from)
                adminStore.save(admins)
                log("New admin: ${players[from]?.name ?: from}")
            }
            // The claimer gets the confirmation and the code, and everyone gets the lobby with the
            // new admin mark.
            return listOf(Outgoing(sender, ServerMessage.AdminClaim(true)),
                Outgoing(sender, ServerMessage.AdminCode(admins.code)), lobbyBroadcast())
        }
        // A wrong code is logged with the running count.
        wrongAdminTries[from] = tries + 1
        log("Wrong admin code from $from (${tries + 1} tries)")
        return listOf(Outgoing(sender, ServerMessage.AdminClaim(false)))
    }

    private fun report(player: Player, events: List<ClientEvent>): List<Outgoing> {
        val out = mutableListOf<Outgoing>()
        // Events are processed in client sequence order, whatever order they arrive in.
        for (event in events.sortedBy { it.clientSeq }) {
            // Events at or below the last processed sequence are dropped, so resent events after a
            // reconnect count once. Example: with 5 processed, a batch of 7, 6 and 5 processes 6
            // and then 7.
            if (event.clientSeq <= player.lastClientSeq) continue // already processed
            // The sequence advances even when process drops the event outside a running game.
            player.lastClientSeq = event.clientSeq
            out += process(player, event)
        }
        // Every report is acknowledged with the highest processed sequence, even an empty or fully
        // duplicate one.
        out += Outgoing(Recipient.Player(player.profileId), ServerMessage.Ack(player.lastClientSeq))
        return out
    }

    /** Events reported outside a running game are dropped. */
    private fun process(player: Player, event: ClientEvent): List<Outgoing> {
        // Outside a running game events are dropped, but their sequence numbers still count as
        // processed.
        if (phase != Phase.RUNNING) return emptyList()
        return when (event) {
            is ClientEvent.Hit -> {
                // The reporting player is the target. The shooter must hold a card; a gun id with
                // no player is ignored.
                val shooter = players.values.firstOrNull { it.gunId.value == event.shooterGunId } ?: return emptyList()
                // A hit reported as coming from the reporter's own gun is ignored.
                if (shooter == player) return emptyList() // no self-damage
                // The client's own time stamp is stored alongside the server time.
                record { seq, now -> GameEvent.Hit(gameId, seq, now, shooter.gunId, player.gunId, event.weaponId, event.sensors, event.clientTimeMillis) }
                applyEffects(checkNotNull(mode).onHit(shooter.gunId, player.gunId, clock(), event.weaponId))
            }
            is ClientEvent.GrenadeAssigned -> {
                // Only numbers 0 to 15, other than the instant number, take an owner. A new
                // assignment of a number replaces its earlier owner.
                if (event.number in 0 until 16 && event.number != GRENADE_INSTANT_NUMBER) {
                    grenadeOwners[event.number] = GrenadeOwner(player.gunId, clock() + GRENADE_ASSIGNMENT_MILLIS)
                    record { seq, now -> GameEvent.GrenadeAssigned(gameId, seq, now, player.gunId, event.number) }
                }
                emptyList()
            }
            is ClientEvent.GrenadeHit -> {
                // Numbers outside 0 to 15 are ignored.
                if (event.number !in 0 until 16) return emptyList()
                // Each hit gun has its own GrenadeLock, which decides from the number and client
                // time whether this hit counts.
                if (!grenadeLocks.getOrPut(player.gunId) { GrenadeLock() }.tryCount(event.number, event.clientTimeMillis)) return emptyList()
                // The thrower counts while the assignment lasts and the thrower still plays.
                val thrower = grenadeOwners[event.number]
                    ?.takeIf { event.number != GRENADE_INSTANT_NUMBER && it.untilMillis > clock() }
                    ?.gunId?.takeIf { playerByGun(it) != null }
                // The thrower is null for the instant number, after the assignment expired, or
                // when the owner no longer holds a card; the hit is still recorded and applied.
                record { seq, now -> GameEvent.GrenadeHit(gameId, seq, now, thrower, player.gunId, event.number, event.sensors, event.clientTimeMillis) }
                // The mode decides the damage; its effects are applied in this call.
                applyEffects(checkNotNull(mode).onGrenadeHit(thrower, player.gunId, clock()))
            }
            is ClientEvent.ShotsFired -> {
                // Logged only; modes respond to hits.
                record { seq, now -> GameEvent.ShotsFired(gameId, seq, now, player.gunId, event.count, event.clientTimeMillis) }
                // No mode call and no broadcast follow.
                emptyList()
            }
            is ClientEvent.Reloaded -> {
                // Every reload is recorded, also one with zero rounds.
                record { seq, now -> GameEvent.Reloaded(gameId, seq, now, player.gunId, event.clientTimeMillis, event.rounds) }
                // Only a positive round count reaches the mode and marks the state.
                if (event.rounds > 0) { checkNotNull(mode).onReload(player.gunId, event.rounds); stateDirty = true }
                emptyList()
            }
        }
    }

    // -- effects -----------------------------------------------------

    /** The mode decides, the effects go out: events, gun locks and the game end. */
    private fun applyEffects(effects: List<ModeEffect>): List<Outgoing> {
        // Effects are applied in the given order, so a damage followed by a kill records Damaged
        // before Died.
        val out = mutableListOf<Outgoing>()
        for (effect in effects) {
            when (effect) {
                is ModeEffect.Damage -> {
                    // Damage only records and marks the state; no message goes out here.
                    record { seq, now -> GameEvent.Damaged(gameId, seq, now, effect.target, effect.by, effect.amount, effect.healthAfter) }
                    stateDirty = true
                }
                is ModeEffect.Kill -> {
                    record { seq, now -> GameEvent.Died(gameId, seq, now, effect.target, effect.killer) }
                    stateDirty = true
                }
                is ModeEffect.Respawn -> {
                    record { seq, now -> GameEvent.Respawned(gameId, seq, now, effect.gunId) }
                    stateDirty = true
                }
                is ModeEffect.BlockGun -> playerByGun(effect.gunId)?.let {
                    out += Outgoing(Recipient.Player(it.profileId), ServerMessage.GunControl(true))
                }
                is ModeEffect.UnblockGun -> playerByGun(effect.gunId)?.let {
                    // Unblocking carries the mode's ammo value.
                    out += Outgoing(Recipient.Player(it.profileId), ServerMessage.GunControl(false, effect.ammo))
                }
                ModeEffect.StateChanged -> stateDirty = true
                is ModeEffect.Captured -> {
                    // A capture is recorded as ItemUsed with the point's code and amount 0, so
                    // public() shares it with all players.
                    record { seq, now -> GameEvent.ItemUsed(gameId, seq, now, effect.by, effect.code.text, ItemOutcome.CAPTURED, 0) }
                    stateDirty = true
                }
                is ModeEffect.FlagChanged -> {
                    // A flag change is recorded under the flag's code with the mode's outcome.
                    record { seq, now -> GameEvent.ItemUsed(gameId, seq, now, effect.by, PoiCode.flag(effect.flag).text, effect.outcome, 0) }
                    stateDirty = true
                    // Who carries a flag changes what sharesWith allows, so positions are sent
                    // again.
                    positionsDirty = true
                }
                is ModeEffect.EndGame -> if (phase == Phase.RUNNING) {
                    // The phase changes first, so a second EndGame, in this list or later, is
                    // skipped by the check above.
                    phase = Phase.ENDED
                    // GameEnded is recorded before the statistics are computed, so the event log
                    // passed to them includes it.
                    record { seq, now -> GameEvent.GameEnded(gameId, seq, now, effect.reason) }
                    val m = checkNotNull(mode)
                    val states = m.states()
                    val winner = m.winnerTeam()
                    // Gun to team, for guns that have a team.
                    val teamOf = states.mapNotNull { state -> state.team?.let { state.gunId to it } }.toMap()
                    val teamScores = m.teamScores()
                    val stats = GameStatistics.compute(events(), teamOf, winner)?.let {
                        // Only ranked games are stored in the host stats and get rating changes.
                        if (profile?.ranked == true) recordGame(it) else it
                    }
                    val gameEnded = ServerMessage.GameEnded(effect.reason, states, teamScores, winner, stats)
                    // Kept so returning players and a joining game master get the result.
                    this.result = gameEnded
                    out += Outgoing(Recipient.All, gameEnded)
                    // Guns are freed with the profile's clip size after the result, and the lobby
                    // shows the ENDED phase.
                    out += Outgoing(Recipient.All, freeGun())
                    out += lobbyBroadcast()
                }
            }
        }
        return out
    }

    /** Stores a ranked game in the host stats and adds the rating changes. */
    private fun recordGame(stats: GameStats): GameStats {
        // The changes are collected inside the store update and read after it returns.
        var changes: List<RatingChange> = emptyList()
        hostStats.update { host ->
            val update = PlayerRatings.afterGame(PlayerRatings.records(host), stats)
            // The in-memory table switches to the new ratings together with the stored games.
            records = update.records
            changes = update.changes
            // The game is appended to the stored history.
            host.copy(games = host.games + stats)
        }
        // Only the returned statistics carry the rating changes; the stats stored in the host
        // history do not.
        return stats.copy(ratings = changes)
    }

    // -- helpers ------------------------------------------------------

    private fun playerByGun(gunId: GunId) = players.values.firstOrNull { it.gunId == gunId }

    /** Writes the mode's log, zone changes and appearing or vanishing supply drops to the log. */
    private fun logZoneAndDrops() {
        // Called only while running, so a mode exists.
        val current = checkNotNull(mode)
        // Mode log lines are drained, so each line is written once.
        current.drainLog().forEach(log)
        val zone = current.zone()
        // A zone is logged when it differs from the last logged one; a change to null only updates
        // the marker.
        if (zone != loggedZone) {
            loggedZone = zone
            if (zone != null) log(zone.logLine(roundStartMillis))
        }
        val drops = current.drops()
        for (drop in drops) {
            // add returns true only for a new id, so each drop is logged once.
            if (loggedDrops.add(drop.id)) log(drop.logLine(roundStartMillis))
        }
        // Logged drops that the mode no longer lists are reported as gone and forgotten.
        val gone = loggedDrops - drops.map { it.id }.toSet()
        for (id in gone) log("Supply drop $id gone (looted)")
        loggedDrops.removeAll(gone)
    }

    // The lambda gets the next sequence and the current time, and builds the event.
    private inline fun record(create: (Long, Long) -> GameEvent) {
        // The sequence is used and then incremented, so event numbers never repeat.
        val event = create(nextSeq++, clock())
        eventLog.append(event)
        log(event.logLine())
        // Only shown events are queued; tick flushes them to watchers and, where public, to
        // players.
        if (event.shown()) watcherEvents += event
    }

    /** Events that players still in the fight see too. */
    private fun GameEvent.public(): Boolean = this is GameEvent.Died ||
        this is GameEvent.ItemUsed && (outcome == ItemOutcome.CAPTURED || outcome in FLAG_EVENTS) ||
        this is GameEvent.GameStarted || this is GameEvent.GameEnded || this is GameEvent.SonarPulsed

    /** Events that go to the watchers. */
    private fun GameEvent.shown(): Boolean = this is GameEvent.Damaged || this is GameEvent.Died ||
        this is GameEvent.Respawned || this is GameEvent.ItemUsed || this is GameEvent.AirstrikeCalled ||
        this is GameEvent.GrenadeThrown || this is GameEvent.SonarPulsed || this is GameEvent.PlayerJoined ||
        this is GameEvent.PlayerLeft || this is GameEvent.GameStarted || this is GameEvent.GameEnded

    companion object {
        /** How long a dropped player may stay away during a running game. */
        const val DROP_OUT_MILLIS = 60_000L

        /** Wrong admin codes a player may enter. */
        const val MAX_ADMIN_TRIES = 5

        /** Modes that bring their own supply drops. */
        val OWN_DROPS = setOf("br", "rm")

        /** Item outcomes that count as used and are logged. */
        val USED = setOf(
            ItemOutcome.HEALED, ItemOutcome.RESUPPLIED, ItemOutcome.AIRSTRIKE,
            ItemOutcome.CAPTURED, ItemOutcome.LOOTED, ItemOutcome.RESPAWNED
        )
        /**
         * The flag outcomes that move a flag.
         */
        val FLAG_MOVES = setOf(ItemOutcome.FLAG_TAKEN, ItemOutcome.FLAG_SCORED, ItemOutcome.FLAG_RETURNED)
        /**
         * Adds dropped and home; public() uses this set to share flag events with every player.
         */
        val FLAG_EVENTS = FLAG_MOVES + setOf(ItemOutcome.FLAG_DROPPED, ItemOutcome.FLAG_HOME)
    }

    // The card of one profile. Its mutable fields change in place and carry over across games,
    // reconnects and returns after leaving.
    private class Player(
        val profileId: ProfileId,
        var name: String,
        val gunId: GunId,
        var connected: Boolean,
        /** Highest client seq processed. */
        var lastClientSeq: Long = 0,
        /** Only set in team modes. */
        var team: TeamId? = null,
        /** Wall-clock millis of the dropped connection, until the player returns or is removed. */
        var droppedAtMillis: Long? = null,
        var avatar: Int = 0,
        var picture: ByteArray? = null,
        var kind: BlasterKind? = null,
        var weapon: Int = 0
    )
}
