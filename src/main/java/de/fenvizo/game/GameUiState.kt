package de.fenvizo.game

import de.fenvizo.client.ConnectionStatus
import de.fenvizo.shared.AssaultState
import de.fenvizo.shared.ControlPoint
import de.fenvizo.shared.GameEvent
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.GunId
import de.fenvizo.shared.MapInfo
import de.fenvizo.shared.MapPoi
import de.fenvizo.shared.Phase
import de.fenvizo.shared.Ping
import de.fenvizo.shared.PlayerInfo
import de.fenvizo.shared.PlayerPosition
import de.fenvizo.shared.PlayerState
import de.fenvizo.shared.PoiCode
import de.fenvizo.shared.PoiKind
import de.fenvizo.shared.PoiType
import de.fenvizo.shared.Position
import de.fenvizo.shared.ProfileId
import de.fenvizo.shared.RUNNER_TEAM
import de.fenvizo.shared.RejectReason
import de.fenvizo.shared.ServerMessage
import de.fenvizo.shared.Strike
import de.fenvizo.shared.SupplyDrop
import de.fenvizo.shared.Talker
import de.fenvizo.shared.TeamFlag
import de.fenvizo.shared.TeamId
import de.fenvizo.shared.TeamScore
import de.fenvizo.shared.Zone
import de.fenvizo.shared.ZoneHazard
import de.fenvizo.shared.visiblePois

data class GameUiState(
    val joined: Boolean = false,
    /** Speakers whose microphone data is arriving. */
    val talkers: List<Talker> = emptyList(),
    /** The other players' profile pictures, keyed by profile ID. */
    val pictures: Map<ProfileId, ByteArray> = emptyMap(),

    /** The connection: where to, in what state, and why it was rejected. */
    val serverHost: String? = null,
    val serverName: String? = null,
    val status: ConnectionStatus = ConnectionStatus.DISCONNECTED,
    val rejected: RejectReason? = null,

    val gunId: GunId? = null,
    val isHost: Boolean = false,
    /** The admin code with which this device can prove itself an admin. */
    val adminCode: String? = null,
    /** Result of an admin claim: `true` granted, `false` refused. */
    val adminClaim: Boolean? = null,
    val welcomed: Boolean = false,
    /** Game master: always counts as a spectator. */
    val gameMaster: Boolean = false,
    val hostName: String? = null,

    /** The other players' positions, as last received. */
    val positions: List<PlayerPosition> = emptyList(),
    val myPosition: Position? = null,
    val startsAtMillis: Long? = null,

    val map: MapInfo? = null,
    val zone: Zone? = null,
    val fieldHazard: ZoneHazard? = null,
    val strikes: List<Strike> = emptyList(),
    /** The control points. */
    val points: List<ControlPoint> = emptyList(),
    val assault: AssaultState? = null,
    val flags: List<TeamFlag> = emptyList(),

    /** Supply drops and the codes of boxes already looted. */
    val drops: List<SupplyDrop> = emptyList(),
    val lootTaken: List<String> = emptyList(),

    /** Marks that I am aiming right now. */
    val aiming: Boolean = false,

    /** Since when the airstrike is available. */
    val airstrikeGainedAtMillis: Long? = null,
    val streakLoot: StreakLootShown? = null,
    /** Until when the sonar is active. */
    val sonarUntilMillis: Long? = null,
    val spottedBy: GunId? = null,
    /** When I was spotted. */
    val spottedAtMillis: Long? = null,

    val log: List<GameEvent> = emptyList(),
    /** When I was eliminated. */
    val eliminatedAtMillis: Long? = null,
    val pings: List<Ping> = emptyList(),
    val lastScan: Scan? = null,
    val virtualVisit: VirtualVisit? = null,

    /** Since when the reserve is used up. */
    val outOfReserveAtMillis: Long? = null,

    val grenadeAssigned: GrenadeAssignment? = null,

    val phase: Phase = Phase.LOBBY,
    val players: List<PlayerInfo> = emptyList(),
    val profile: GameProfile? = null,
    val startMillis: Long? = null,
    val endMillis: Long? = null,
    val states: List<PlayerState> = emptyList(),
    val teamScores: List<TeamScore> = emptyList(),
    val result: ServerMessage.GameEnded? = null,
    /** Offset to the server clock; added to the local time it gives the server time. */
    val serverOffsetMillis: Long = 0L,

    /** Our own server: whether it runs, its address and any error. */
    val hosting: Boolean = false,
    val hostAddress: String? = null,
    val hostError: String? = null,

    val feed: List<FeedEntry> = emptyList(),
) {
    // Null when the own gun ID is unknown or no state for it has arrived yet.
    val me: PlayerState? get() {
        val gunId = this.gunId ?: return null
        return states.firstOrNull { it.gunId == gunId }
    }

    // The team comes from the player list, not from the states, so it can be known before any
    // state arrives.
    val myTeam: TeamId? get() {
        val gunId = this.gunId ?: return null
        return players.firstOrNull { it.gunId == gunId }?.team
    }

    // Without a profile the mode ID is null, and the result depends only on whether null is in
    // TEAM_MODES.
    val teamMode: Boolean get() = profile?.modeId in GameRepository.TEAM_MODES

    val domination get() = profile?.modeId == "dom"
    val ctf get() = profile?.modeId == "ctf"

    val runningMan get() = profile?.modeId == "rm"
    val elimination get() = profile?.modeId == "elim"

    /** I am the runner being hunted in running man mode. */
    val runner get() = runningMan && myTeam == RUNNER_TEAM

    /** The runner's shield as a fraction 0.0..1.0, `null` for everyone else or without a shield. */
    fun shieldFraction(profile: GameProfile): Float? {
        // This also guards the division below, since a zero maximum would divide by zero.
        if (!runner || profile.shieldMaxPercent == 0) return null
        val percent = me?.shieldPercent ?: 0
        // A missing own state counts as 0 percent. The ratio is clamped, so 30 of a 60 maximum
        // gives 0.5, and 90 of 60 gives 1.0.
        return (percent.toFloat() / profile.shieldMaxPercent).coerceIn(0f, 1f)
    }

    /** The maximum health; scaled by `runnerHealthPercent` for the runner. */
    fun maxHealth(profile: GameProfile): Int =
        if (runner) profile.health * profile.runnerHealthPercent / 100 else profile.health

    val myFlag: TeamFlag?
        get() {
            val gunId = this.gunId ?: return null
            return flags.firstOrNull { it.carrier == gunId }
        }

    /** Our own admin right — not the same as `controls`, which the host has too. */
    val isAdmin: Boolean
        get() {
            // Without an own gun ID, or without a matching player entry, this is never admin.
            val gunId = this.gunId ?: return false
            return players.firstOrNull { it.gunId == gunId }?.admin == true
        }

    /** May control the game: host or admin. */
    val controls: Boolean
        get() = isHost || isAdmin

    /** A game mode scored by points. */
    val scoresPoints: Boolean
        get() = domination || ctf || profile?.modeId == "assault"

    /** Only watching: game master or eliminated. */
    val watching: Boolean get() = gameMaster || me?.eliminated == true

    // An unknown gun ID gets avatar 0.
    fun avatarOf(gunId: GunId): Int =
        players.firstOrNull { it.gunId == gunId }?.avatar ?: 0

    /** A player's profile picture, `null` when there is none. */
    fun pictureOf(player: PlayerInfo): ByteArray? = pictures[player.profileId]

    // Null both for an unknown gun ID and for a player without a stored picture.
    fun pictureOf(gunId: GunId): ByteArray? =
        players.firstOrNull { it.gunId == gunId }?.let { pictureOf(it) }

    // An unknown gun ID falls back to its number, for example "#7" for value 7.
    fun nameOf(gunId: GunId): String =
        players.firstOrNull { it.gunId == gunId }?.name ?: "#${gunId.value}"

    /** My team's spawn point in assault, if one is assigned. */
    fun spawnPoint(): String? = assault?.spawnOf(myTeam)

    fun ownBase(): MapPoi? {
        val team = myTeam ?: return null
        // An assault spawn point, when assigned, takes the place of the team base. Its code is
        // built as a control point code from the spawn name.
        val code = spawnPoint()?.let { PoiCode(PoiType.CONTROL_POINT, it).text }
            ?: PoiCode.base(team).text
        // With no profile there are no visible POIs to search, so the result is null even when a
        // team is known.
        val profile = this.profile ?: return null
        return profile.visiblePois().firstOrNull { it.code == code }
    }

    /** The virtual POIs of the running round. Eliminated or dead, only the own base to respawn
     *  at; otherwise the virtual POIs not yet looted, the own base for refilling, flags with a
     *  known position and landed supply drops. */
    fun virtualPois(): List<MapPoi> {
        val me = this.me ?: return emptyList()
        // Outside the running phase no virtual POIs are shown, even for a known player.
        if (phase != Phase.RUNNING) return emptyList()
        if (!me.alive) {
            // A dead player gets only the own base, and only when it is virtual, the player
            // respawns at base and is not yet eliminated. Otherwise the list is empty.
            val base = ownBase()?.takeIf { it.kind == PoiKind.VIRTUAL && me.respawnAtBase && !me.eliminated }
            return listOfNotNull(base)
        }
        // Server time is local time plus the offset, so a drop counts as landed by the server's
        // clock and not the device's.
        val now = System.currentTimeMillis() + serverOffsetMillis
        val model = profile?.visiblePois() ?: emptyList()
        val fromModel = model
            .filter {
                // Only virtual POIs whose code is not in the looted list are kept.
                it.kind == PoiKind.VIRTUAL &&
                    it.code !in lootTaken &&
                    // Bases only in CTF mode.
                    (ctf || PoiCode.parse(it.code)?.type != PoiType.BASE)
            }
        // The own base is added for refilling only when the profile allows base refill. With an
        // assault spawn point it is left out, and in CTF it is left out because bases already come
        // in through the model filter above. This keeps the CTF base from appearing twice.
        val own = ownBase()?.takeIf {
            it.kind == PoiKind.VIRTUAL && this.profile?.baseRefill == true
                && spawnPoint() == null && !ctf
        }
        // Only flags with a known position.
        val flagPois = flags.mapNotNull { flag ->
            val lat = flag.latitude ?: return@mapNotNull null
            // A flag lacking either coordinate is skipped, so a carried flag with no reported
            // position does not show on the map.
            val lon = flag.longitude ?: return@mapNotNull null
            MapPoi(flag.code.text, lat, lon, PoiKind.VIRTUAL, 15)
        }
        // Only supply drops that have already landed.
        val drops = drops.filter { it.landed(now) }
            .map { MapPoi(it.code.text, it.latitude, it.longitude, PoiKind.VIRTUAL, it.radiusMeters) }
        // The order is model POIs, then the own base, then flags, then drops.
        return fromModel + listOfNotNull(own) + flagPois + drops
    }
}
