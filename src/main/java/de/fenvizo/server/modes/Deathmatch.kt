package de.fenvizo.server.modes

import de.fenvizo.shared.BlasterKind
import de.fenvizo.shared.EndReason
import de.fenvizo.shared.GameMode
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.GeoPoint
import de.fenvizo.shared.GunId
import de.fenvizo.shared.ItemOutcome
import de.fenvizo.shared.ItemUse
import de.fenvizo.shared.Loot
import de.fenvizo.shared.MAX_HAND_GRENADES
import de.fenvizo.shared.ModeEffect
import de.fenvizo.shared.PlayerState
import de.fenvizo.shared.PoiCode
import de.fenvizo.shared.PoiType
import de.fenvizo.shared.Position
import de.fenvizo.shared.Strike
import de.fenvizo.shared.TeamId
import de.fenvizo.shared.TeamScore
import de.fenvizo.shared.Weapon
import de.fenvizo.shared.ZoneHazard
import de.fenvizo.shared.inside
import de.fenvizo.shared.metersBetween
import de.fenvizo.shared.visiblePois

import kotlin.random.Random

/**
 * Deathmatch: every player for themselves or, with [teams], team against team. Kills count per player or per team; with
 * a kill limit (and no lives) the first to reach it wins, otherwise the game ends by time (unless [tickets] are set) or
 * when only one player/team is left standing.
 *
 *  - kill: the victim respawns after the respawn delay — at their team base if the team has one (or with point spawns);
 *  - friendly fire: off unless the profile allows it (only meaningful with teams);
 *  - pickups: healing restores [GameProfile.healAmount] points, ammo refills the reserve, loot boxes roll the loot table —
 *    each on its own per-item cooldown, only when there's something to gain and only when the player hasn't taken a hit
 *    in the last 5s.
 *
 * Loot boxes and kill streaks hand out extras: airstrikes, sonar, grenades, weapons of the player's class and, with a
 * field hazard, hazard shields.
 */
class Deathmatch(
    private val profile: GameProfile,
    startMillis: Long,
    private val teams: Boolean,
    private val random: Random = Random.Default,
    /**
     * Ticket pool per team: a death that still leaves the player lives costs the team one ticket; once the team is out of
     * tickets its dead players are eliminated. null = no tickets, the game ends by time.
     */
    private val tickets: Int? = null,
) : GameMode {

    private val players = LinkedHashMap<GunId, Player>()
    private var ended = false

    /** Time of the last counted hit per (shooter, target, weapon) — gates weapons with a cooldown ([onHit]). */
    private val lastWeaponHit = LinkedHashMap<Triple<GunId, GunId, Weapon>, Long>()

    /**
     * Airstrikes and grenades in flight — an airstrike lands [AIRSTRIKE_WARNING_MILLIS] after the call and deals
     * [AIRSTRIKE_DAMAGE] to every player within [AIRSTRIKE_RADIUS_METERS]; delivered by [strikesDue].
     */
    private val strikes = mutableListOf<Strike>()
    private var nextStrikeId = 1L

    /**
     * Optional role rules (health, reserve, lives, respawn delay, damage absorption); null uses the flat profile values.
     */
    internal var roles: Roles? = null

    private fun fullReserve(team: TeamId?, weapon: Weapon?): Int? = (weapon?.clip ?: profile.clipSize)
        .let { clip -> roles.let { r -> if (r != null) r.reserve(team, clip) else (profile.spareClips * clip).takeIf { it > 0 } } }
    private fun maxHealth(team: TeamId?) = roles?.maxHealth(team) ?: profile.health

    /** With point spawns every dead player has to reach a spawn point before respawning. */
    internal var pointSpawns = false

    /** Teams with a visible base POI — their dead players respawn only after returning to it. */
    private val bases: Set<TeamId> = if (teams) profile.visiblePois()
        .mapNotNull { PoiCode.parse(it.code)?.baseTeam }.toSet() else emptySet()

    /** Kills per team (team mode only). */
    private val teamKills = LinkedHashMap<TeamId, Int>()
    /** Loot boxes already opened — each box can be looted only once per game. */
    private val lootTaken = LinkedHashSet<String>()

    /** Remaining tickets per team (tickets mode); a team joining later is seeded on its first [addPlayer]. */
    private val teamTickets = LinkedHashMap<TeamId, Int>()
    private val endMillis: Long = startMillis + profile.durationSeconds * 1000L

    init {
        // Teams 0 until profile.teams start with 0 kills so they show in scores even before anyone
        // joins.
        if (teams) for (i in 0 until profile.teams) teamKills[TeamId(i)] = 0
        if (tickets != null) for (id in teamKills.keys) teamTickets[id] = tickets
    }

    /**
     * Hazard off the playing field — rolled once per game when the profile enables it and the field is a polygon;
     * [ZoneHazard.RANDOM] picks one of the available kinds.
     */
    internal var fieldHazard: ZoneHazard? = run {
        // Fewer than three field points cannot form a polygon, so there is no hazard then.
        if (profile.fieldHazard && profile.field.size >= 3) {
            (profile.zoneHazard.takeIf { it != ZoneHazard.RANDOM } ?: ZoneHazard.picks.random(Random.Default))
        } else {
            null
        }
    }

    /** Whether hazard shields are in play — on when a field hazard was rolled. */
    internal var hazards: Boolean = fieldHazard != null

    private var nextFieldTick = 0L

    override fun addPlayer(gunId: GunId, team: TeamId?, nowMillis: Long): List<ModeEffect> {
        // A second join keeps the existing state, so a rejoin cannot restore health or lives.
        if (gunId in players) return emptyList()
        val playerTeam = if (teams) team ?: error("Team mode needs a team for $gunId") else null
        val health = maxHealth(playerTeam)
        players[gunId] = Player(
            team = playerTeam,
            health = health,
            reserve = fullReserve(playerTeam, null),
            lives = roles?.lives(playerTeam) ?: profile.lives.takeIf { it > 0 },
        )
        if (playerTeam != null) teamKills.putIfAbsent(playerTeam, 0)
        // Teams beyond profile.teams are seeded here on first join with the full ticket pool.
        if (tickets != null && playerTeam != null) teamTickets.putIfAbsent(playerTeam, tickets)
        return listOf(ModeEffect.UnblockGun(gunId, profile.clipSize))
    }

    override fun onHit(shooter: GunId, target: GunId, nowMillis: Long, weaponId: Int?): List<ModeEffect> {
        val from = players[shooter] ?: return emptyList()
        val to = players[target] ?: return emptyList()
        if (ended || !from.alive || !to.alive) return emptyList()

        // Team mode: a hit on a teammate counts only with friendly fire on.
        val sameTeam = teams && from.team == to.team
        if (sameTeam && !profile.friendlyFire) return emptyList()

        // A known weapon hurts by its own damage, otherwise the profile's damage per hit applies.
        val weapon = Weapon.byId(weaponId)
        // Weapons with a cooldown count at most one hit per cooldown against the same target; burst weapons are not gated.
        if (weapon != null && weapon.cooldownMillis > 0L && weapon.burstMillis == 0L) {
            val key = Triple(shooter, target, weapon)
            val last = lastWeaponHit[key]
            // The tolerance lets a hit count slightly early: with a 1000 ms cooldown a second hit
            // 760 ms later counts (760 >= 750), one 740 ms later is dropped and leaves the stored
            // time unchanged.
            if (last != null && nowMillis - last < weapon.cooldownMillis - COOLDOWN_TOLERANCE_MILLIS) return emptyList()
            // Stored only when the hit counts, so dropped hits don't push the cooldown window
            // forward.
            lastWeaponHit[key] = nowMillis
        }
        val damage = weapon?.damage ?: profile.damagePerHit
        return damageBy(shooter, from, target, to, damage, nowMillis)
    }

    /** Grenade hit — without a known owner it counts as damage without a shooter ([damage]). */
    override fun onGrenadeHit(owner: GunId?, target: GunId, nowMillis: Long): List<ModeEffect> {
        val to = players[target] ?: return emptyList()
        if (ended || !to.alive) return emptyList()
        val amount = grenadeDamage()
        val from = owner?.let(players::get)
        return if (owner != null && from != null) {
            damageBy(owner, from, target, to, amount, nowMillis)
        } else {
            damage(target, amount, nowMillis)
        }
    }

    /** Grenade damage: [GameProfile.grenadeDamagePercent] of the profile's health, rounded up, at least 1. */
    private fun grenadeDamage() = maxOf(1, (profile.health * profile.grenadeDamagePercent + 99) / 100)

    /**
     * Damage dealt by a player — from hits, grenades and strikes. A kill scores for the shooter unless it was a self-kill
     * or a teammate, and may end the game by kill limit or last standing.
     */
    private fun damageBy(
        shooter: GunId,
        from: Player,
        target: GunId,
        to: Player,
        damage: Int,
        nowMillis: Long,
    ): List<ModeEffect> {
        val effects = hurt(target, to, shooter, damage, nowMillis)
        if (!to.alive) {
            // Kill: no score and no streak for self-kills or teammates.
            if (from !== to && !(teams && from.team == to.team)) {
                from.kills++
                from.team?.let { teamKills.merge(it, 1, Int::plus) }
                from.streak++
                val every = profile.lootStreak
                // Every lootStreak-th kill in a row rolls loot, e.g. with 3 the 3rd and 6th kills;
                // the streak resets on death.
                if (every > 0 && from.streak % every == 0) {
                    val (loot, weapon) = roll(from)
                    // Kept on the player so the client can show what the streak brought.
                    from.streakLoot = loot
                    from.streakWeapon = weapon
                    from.streakLootAtMillis = nowMillis
                }
            }
            // && binds tighter than ||: the game ends on the kill limit, or when the victim was
            // eliminated and that leaves one side standing.
            if (killLimitReached(from) || to.eliminated && lastStanding()) {
                ended = true
                effects.add(ModeEffect.EndGame(EndReason.WIN_CONDITION))
            }
        }
        return effects
    }

    override fun onPosition(gunId: GunId, position: Position, nowMillis: Long) {
        players[gunId]?.run {
            this.position = position
            positionMillis = nowMillis
        }
    }

    override fun callAirstrike(gunId: GunId, latitude: Double, longitude: Double, nowMillis: Long): Boolean {
        val player = players[gunId] ?: return false
        // A living player with no airstrikes cannot call one, and a dead caller's strikes still in
        // flight stay scheduled.
        if (ended || !player.alive || player.airstrikes == 0) return false
        player.airstrikes--
        strikes.add(Strike(nextStrikeId++, gunId, latitude, longitude, AIRSTRIKE_RADIUS_METERS, nowMillis + AIRSTRIKE_WARNING_MILLIS))
        return true
    }

    /** First use primes a grenade, a second use while primed pulls the pin; an armed grenade can't be primed again. */
    override fun useGrenade(gunId: GunId, nowMillis: Long): Boolean {
        val player = players[gunId] ?: return false
        // An armed grenade blocks priming; only one grenade is handled at a time even with more in
        // stock.
        if (ended || !player.alive || player.grenades == 0 || player.grenadeFuseUntilMillis != null) return false
        if (player.grenadePrimedUntilMillis != null) {
            // Pin pulled → the grenade must be thrown before the fuse runs out
            player.grenadePrimedUntilMillis = null
            player.grenadeFuseUntilMillis = nowMillis + GRENADE_FUSE_MILLIS
        } else {
            // Primed → the pin can be pulled until this runs out
            player.grenadePrimedUntilMillis = nowMillis + GRENADE_PRIME_MILLIS
        }
        return true
    }

    /** Throw the armed grenade — it lands as a [Strike] at the given point after a short delay. */
    override fun throwGrenade(gunId: GunId, latitude: Double, longitude: Double, nowMillis: Long): Boolean {
        val player = players[gunId] ?: return false
        val fuseUntil = player.grenadeFuseUntilMillis ?: return false
        val at = player.position ?: return false
        // The fuse check guards the window between expiry and the next onTick that would set it
        // off.
        if (ended || !player.alive || nowMillis >= fuseUntil) return false // not armed / already gone off
        // Only with a fresh position fix, and only to a point within reach of it.
        if (nowMillis - player.positionMillis > POSITION_MAX_AGE_MILLIS) return false
        val reach = 25.0
        // The target point must be within 25 m of the thrower's last fix.
        if (metersBetween(at.latitude, at.longitude, latitude, longitude) > reach) return false
        player.grenades--
        player.grenadeFuseUntilMillis = null
        strikes.add(
            Strike(
                nextStrikeId++, gunId, latitude, longitude,
                radiusMeters = GRENADE_RADIUS_METERS,
                impactAtMillis = nowMillis + GRENADE_DELAY_MILLIS,
                grenade = true,
            ),
        )
        return true
    }

    /**
     * Whether [viewer], holding an armed grenade, sees [target] as within throwing range: both alive, both with a fresh
     * position fix and at most [THROW_SIGHT_METERS] apart.
     */
    override fun seesInThrowRadius(viewer: GunId, target: GunId, nowMillis: Long): Boolean {
        val player = players[viewer] ?: return false
        val targetPlayer = players[target] ?: return false
        val at = player.position ?: return false
        val tat = targetPlayer.position ?: return false
        return player.grenadeFuseUntilMillis != null && player.alive && targetPlayer.alive &&
            nowMillis - player.positionMillis <= POSITION_MAX_AGE_MILLIS &&
            nowMillis - targetPlayer.positionMillis <= POSITION_MAX_AGE_MILLIS &&
            metersBetween(at.latitude, at.longitude, tat.latitude, tat.longitude) <= THROW_SIGHT_METERS
    }

    /**
     * Tick the grenade clocks, called by [onTick] before [strikesDue]: a primed grenade that ran out is dropped, a fuse
     * that ran out goes off at the player's last known position. Returns whether anything changed.
     */
    private fun grenadeClocks(nowMillis: Long): Boolean {
        var changed = false
        for ((gunId, player) in players) {
            player.grenadePrimedUntilMillis?.let {
                if (nowMillis >= it) {
                    player.grenadePrimedUntilMillis = null
                    changed = true
                }
            }
            val fuse = player.grenadeFuseUntilMillis
            if (fuse != null && nowMillis >= fuse) {
                // Fuse ran out → the grenade goes off where the player was last seen
                player.grenadeFuseUntilMillis = null
                changed = true
                // continue skips the decrement and the strike; the fuse was already cleared above,
                // so the grenade stays in the count but is no longer armed.
                val at = player.position ?: continue // no position fix → nothing goes off, the grenade is kept
                player.grenades--
                strikes.add(
                    Strike(
                        nextStrikeId++, gunId, at.latitude, at.longitude,
                        radiusMeters = GRENADE_RADIUS_METERS,
                        impactAtMillis = nowMillis,
                        grenade = true,
                    ),
                )
            }
        }
        return changed
    }

    override fun strikes(): List<Strike> = strikes.toList()

    override fun lootTaken(): List<String> = lootTaken.toList()

    /** Deliver the strikes that are due — every living player with a fresh fix inside the radius is hit by the caller. */
    private fun strikesDue(nowMillis: Long): List<ModeEffect> {
        val due = strikes.filter { it.impactAtMillis <= nowMillis }
        if (due.isEmpty()) return emptyList()
        // Removed before damage is dealt, so a strike can never land twice even if damageBy ends
        // the game midway.
        strikes.removeAll(due.toSet())
        // A landing strike always changes the state, even without a hit
        val effects = mutableListOf<ModeEffect>(ModeEffect.StateChanged)
        due.forEach { strike ->
            val from = players[strike.by] ?: return@forEach // caller gone → strike is off
            players.forEach keep@{ (gunId, to) ->
                val tpos = to.position ?: return@keep
                // Checked per target because an earlier hit in this same loop may have ended the
                // game.
                if (ended || !to.alive || nowMillis - to.positionMillis > POSITION_MAX_AGE_MILLIS) return@keep
                if (metersBetween(strike.latitude, strike.longitude, tpos.latitude, tpos.longitude) > strike.radiusMeters) return@keep
                val damage = if (strike.grenade) grenadeDamage() else AIRSTRIKE_DAMAGE
                effects.addAll(damageBy(strike.by, from, gunId, to, damage, nowMillis))
            }
        }
        return effects
    }

    /**
     * A player leaves a running game with lives: they are eliminated for good, which may leave a last player or team
     * standing.
     */
    override fun removePlayer(gunId: GunId, nowMillis: Long): List<ModeEffect> {
        val player = players[gunId] ?: return emptyList()
        // Already out, or no lives mechanic → nothing to record.
        if (ended || player.eliminated || player.lives == null) return emptyList()
        player.run {
            eliminated = true
            outAtMillis = nowMillis
            alive = false
            respawnAtMillis = null
            // Lives set to 0 so the player matches an eliminated player in states().
            lives = 0
        }
        val effects = mutableListOf<ModeEffect>(ModeEffect.StateChanged)
        if (lastStanding()) {
            ended = true
            effects.add(ModeEffect.EndGame(EndReason.WIN_CONDITION))
        }
        return effects
    }

    /** Add a spectator: present in the game but not playing, with a blocked gun. */
    fun addSpectator(gunId: GunId, team: TeamId?): List<ModeEffect> {
        if (gunId in players) return emptyList()
        // Marked eliminated and with 0 lives so lastStanding and winnerTeam treat the spectator as
        // out, while the spectator flag removes them from the count of sides.
        players[gunId] = Player(team = team, health = 0, alive = false, reserve = null, lives = 0, eliminated = true, spectator = true)
        return listOf(ModeEffect.BlockGun(gunId))
    }

    /** Damage without a shooter — counted as dealt by the target itself. */
    fun damage(target: GunId, amount: Int, nowMillis: Long): List<ModeEffect> {
        val player = players[target] ?: return emptyList()
        if (ended || !player.alive) return emptyList()
        val effects = hurt(target, player, target, amount, nowMillis)
        // The target is both the source and the victim, so no kill or streak is scored and the
        // kill limit is not checked.
        if (player.eliminated && lastStanding()) {
            ended = true
            effects.add(ModeEffect.EndGame(EndReason.WIN_CONDITION))
        }
        return effects
    }

    /**
     * Apply damage to a player. A death costs a life (if lives are limited) and, in tickets mode, a team ticket; the
     * player then waits for the respawn or, out of lives or tickets, is eliminated.
     */
    private fun hurt(
        target: GunId,
        player: Player,
        by: GunId,
        amount: Int,
        nowMillis: Long,
    ): MutableList<ModeEffect> {
        val absorbed = roles?.absorb(target, amount, nowMillis) ?: amount
        // Roles may absorb part of the hit; health never drops below 0 and the reported damage is
        // the absorbed amount.
        player.health = (player.health - absorbed).coerceAtLeast(0)
        player.lastDamageMillis = nowMillis // in combat → no healing for the next 5s
        val effects = mutableListOf<ModeEffect>(ModeEffect.Damage(target, by, absorbed, player.health))
        // Damage to a player still above 0 ends here with no death handling.
        if (player.health > 0) return effects

        player.alive = false
        player.deaths++
        player.lives = player.lives?.minus(1)
        // Tickets mode: a death that leaves the player lives costs the team a ticket.
        val team = player.team
        val ticketsLeft = team?.let { teamTickets[it] }
        // A ticket is taken only while the pool is above zero and the death leaves lives;
        // ticketsLeft is the count read before this death, so the death that spends the last
        // ticket still respawns, and only a later death, seeing 0, eliminates.
        if (ticketsLeft != null && ticketsLeft > 0 && player.lives != 0) teamTickets[player.team!!] = ticketsLeft - 1
        // Out of the pool when the lives are used up or the team had no tickets left at this
        // death; a player with lives = null and no tickets never qualifies and always respawns.
        val poolOut =
            player.lives == 0 ||
                ticketsLeft == 0
        if (poolOut) {
            player.eliminated = true
            player.outAtMillis = nowMillis
        } else {
            player.respawnAtMillis = (roles?.respawnMillis(player.team, player.deaths)
                ?: profile.respawnSeconds * 1000L) + nowMillis
        }
        player.streak = 0
        // Clearing both clocks drops a grenade in hand without going off or using up the count.
        player.grenadePrimedUntilMillis = null // a dead player loses a primed or armed grenade
        player.grenadeFuseUntilMillis = null
        effects.add(ModeEffect.Kill(target, by))
        effects.add(ModeEffect.BlockGun(target))
        return effects
    }

    /**
     * Whether at most one player (or team) is left while more than one took part; spectators don't count.
     */
    private fun lastStanding(): Boolean {
        val actors = players.values.filter { !it.spectator }
        val alive = actors.filter { !it.eliminated }
        // Solo mode counts players; team mode counts distinct teams among those not eliminated.
        val remaining = if (teams) alive.map { it.team }.distinct().size else alive.size
        val spawned = if (teams) actors.map { it.team }.distinct().size else actors.size
        // Needs more than one side at the start, so a lone player eliminating themselves does not
        // trigger a win.
        return spawned > 1 && remaining <= 1
    }

    /**
     * Whether the shooter's kills (solo) or their team's kills reached the kill limit — only in profiles without lives.
     */
    private fun killLimitReached(shooter: Player): Boolean {
        // A killLimit of 0 disables the limit; profiles with lives never end by kills.
        if (profile.killLimit == 0 || profile.lives > 0) return false
        // Team mode reads the team total already updated in damageBy before this check.
        val count = if (teams) shooter.team?.let { teamKills[it] } ?: 0 else shooter.kills
        return count >= profile.killLimit
    }

    override fun onReload(gunId: GunId, rounds: Int) {
        val player = players[gunId] ?: return
        player.reserve = player.reserve?.let { (it - rounds).coerceAtLeast(0) }
    }

    override fun useItem(gunId: GunId, code: PoiCode, nowMillis: Long): ItemUse {
        val player = players[gunId]
        if (ended || player == null) return ItemUse(ItemOutcome.NOT_RUNNING)
        if (code.type == PoiType.BASE) return base(player, code, nowMillis)
        if (code.type != PoiType.HEALING && code.type != PoiType.AMMO && code.type != PoiType.LOOT_BOX) return ItemUse(ItemOutcome.UNSUPPORTED)
        // An opened loot box is gone for everyone.
        if (code.type == PoiType.LOOT_BOX && code.text in lootTaken) return ItemUse(ItemOutcome.UNSUPPORTED)
        if (!player.alive) return ItemUse(ItemOutcome.OUT)
        // Cooldowns are keyed by the POI text, so the same point is blocked for this player only;
        // other points of the same type stay usable.
        player.cooldowns[code.text]?.let { if (it > nowMillis) return ItemUse(ItemOutcome.COOLDOWN, retryAtMillis = it) }
        return when (code.type) {
            PoiType.HEALING -> heal(player, code, nowMillis)
            PoiType.AMMO -> resupply(player, code, nowMillis)
            else -> loot(player, code, nowMillis)
        }
    }

    /** Arrival at a spawn point: a dead player whose respawn delay has passed is marked as at base. */
    internal fun arrivedAtSpawn(gunId: GunId, nowMillis: Long): ItemUse {
        val player = players[gunId] ?: return ItemUse(ItemOutcome.NOT_RUNNING)
        return when {
            player.eliminated -> ItemUse(ItemOutcome.OUT)
            !player.alive && player.respawnAtMillis != null -> {
                // Still waiting → report when the respawn is possible
                player.respawnAtMillis!!.takeIf {
                    it > nowMillis
                }?.let { ItemUse(ItemOutcome.COOLDOWN, retryAtMillis = it) } ?: run {
                    // The respawn itself happens in [onTick]
                    player.atBase = true
                    ItemUse(ItemOutcome.RESPAWNED)
                }
            }
            else -> ItemUse(ItemOutcome.FULL)
        }
    }

    internal fun refillAtSpawn(gunId: GunId, code: PoiCode, nowMillis: Long): ItemUse {
        val player = players[gunId] ?: return ItemUse(ItemOutcome.NOT_RUNNING)
        return refill(player, code, nowMillis)
    }

    /** Refill health and ammo at a base or spawn point ([GameProfile.baseRefill]). */
    private fun refill(player: Player, code: PoiCode, nowMillis: Long): ItemUse {
        // A weapon with no full reserve is treated as 0, so any non-null reserve counts as full.
        val ammoUp = player.reserve == null || player.reserve!! >= (fullReserve(player.team, player.weapon) ?: 0)
        // 5s without a hit count as out of combat
        val calm = player.lastDamageMillis + COMBAT_MILLIS
        // FULL is returned before the cooldown and combat checks, so a full player is never told
        // to wait.
        if (!profile.baseRefill || !player.alive || (player.health >= maxHealth(player.team) && ammoUp)) return ItemUse(ItemOutcome.FULL)
        player.cooldowns[code.text]?.let { if (it > nowMillis) return ItemUse(ItemOutcome.COOLDOWN, retryAtMillis = it) }
        // Hit just now → the refill can be retried once the 5s are up
        if (nowMillis < calm) return ItemUse(ItemOutcome.IN_COMBAT, retryAtMillis = calm)
        val healed = maxHealth(player.team) - player.health
        player.health = maxHealth(player.team)
        player.reserve = fullReserve(player.team, player.weapon)
        player.cooldowns[code.text] = nowMillis + REFILL_COOLDOWN_MILLIS
        return ItemUse(ItemOutcome.REFILLED, amount = healed)
    }

    /** Team base point: refills the living, lets the dead respawn once their delay has passed. */
    private fun base(player: Player, code: PoiCode, nowMillis: Long): ItemUse {
        val team = player.team ?: return ItemUse(ItemOutcome.UNSUPPORTED)
        // Not a team base, or point spawns in use → no base here.
        if (pointSpawns || code.baseTeam !in bases) return ItemUse(ItemOutcome.UNSUPPORTED)
        // Only the player's own team base counts.
        if (code.baseTeam != team) return ItemUse(ItemOutcome.WRONG_BASE)
        if (player.eliminated) return ItemUse(ItemOutcome.OUT)
        return when {
            // A living player at their own base gets the same refill as at a spawn point, sharing
            // the REFILL_COOLDOWN_MILLIS per code.
            player.alive -> refill(player, code, nowMillis)
            // Dead but eliminated-free with no pending respawn cannot happen through hurt; it is
            // answered as FULL.
            player.respawnAtMillis == null -> ItemUse(ItemOutcome.FULL)
            player.respawnAtMillis!! > nowMillis -> ItemUse(ItemOutcome.COOLDOWN, retryAtMillis = player.respawnAtMillis!!)
            else -> {
                player.atBase = true
                ItemUse(ItemOutcome.RESPAWNED)
            }
        }
    }

    /** Loot box: rolls the loot table ([roll]) once; the box is then taken. */
    private fun loot(player: Player, code: PoiCode, nowMillis: Long): ItemUse {
        // Hit within the last 5s → no loot yet, the player can retry once the 5s are up.
        val calm = player.lastDamageMillis + COMBAT_MILLIS
        if (nowMillis < calm) return ItemUse(ItemOutcome.IN_COMBAT, retryAtMillis = calm)
        val (loot, weapon) = roll(player)
        lootTaken.add(code.text)
        // The box is already marked taken for everyone, so this cooldown only affects further uses
        // of the same code text.
        player.cooldowns[code.text] = LOOT_COOLDOWN_MILLIS + nowMillis
        return ItemUse(ItemOutcome.LOOTED, loot = loot, weapon = weapon?.id)
    }

    /**
     * The loot table — shared by [loot] and kill streaks ([damageBy]): always [Loot.HEALTH] or [Loot.AMMO] (whichever is
     * needed, a coin flip if both are), plus one random extra the player doesn't have yet. Applied to the player right away.
     */
    private fun roll(player: Player): Pair<List<Loot>, Weapon?> {
        val hurt = player.health < maxHealth(player.team)
        // A reserve of null means no ammo mechanic, so ammo is never needed then and a hurt-free
        // roll still picks AMMO.
        val lowAmmo = player.reserve != null && player.reserve!! < (fullReserve(player.team, player.weapon) ?: 0)
        val primary = when {
            hurt && lowAmmo -> if (random.nextBoolean()) Loot.HEALTH else Loot.AMMO
            hurt -> Loot.HEALTH
            else -> Loot.AMMO
        }
        // Health tops up fully, ammo refills the whole reserve.
        when (primary) {
            Loot.HEALTH -> player.health = maxHealth(player.team)
            else -> player.reserve = fullReserve(player.team, player.weapon)
        }
        // Extras only if not held yet; weapons only from the player's own class.
        val fresh = player.kind?.let { Weapon.of(it).filter { w -> w != (player.home ?: Weapon.start(it)) && w !in player.weapons } } ?: emptyList()
        val rares = buildList {
            if (fresh.isNotEmpty()) add(Loot.WEAPON)
            if (player.sonars < MAX_SONARS) add(Loot.SONAR)
            if (player.grenades < MAX_HAND_GRENADES) add(Loot.GRENADE)
            if (player.airstrikes < MAX_AIRSTRIKES) add(Loot.AIRSTRIKE)
            if (hazards && player.hazardShields < MAX_HAZARD_SHIELDS) add(Loot.HAZARD_SHIELD)
        }
        // Every extra is capped at one held item, so a player holding all of them gets only the
        // primary.
        val rare = if (rares.isEmpty()) null else rares[random.nextInt(rares.size)]
        val weapon = when (rare) {
            Loot.WEAPON -> fresh[random.nextInt(fresh.size)].also { player.weapons.add(it) }
            Loot.SONAR -> { player.sonars++; null }
            Loot.AIRSTRIKE -> { player.airstrikes++; null }
            Loot.GRENADE -> { player.grenades++; null }
            Loot.HAZARD_SHIELD -> { player.hazardShields++; null }
            else -> null
        }
        return listOfNotNull(primary, rare) to weapon
    }

    override fun setWeapon(gunId: GunId, kind: BlasterKind?, weaponId: Int) {
        val player = players[gunId] ?: return
        // A gun of a different class → the collected weapons are reset.
        // The first weapon of the class becomes the home weapon — any weapon of the class with weapon choice on,
        // otherwise only the class's start weapon.
        if (player.kind != null && kind != player.kind) {
            player.home = null
            player.weapons.clear()
        }
        player.kind = kind
        val newly = Weapon.byId(weaponId)
        // The first matching weapon becomes home only once per class; later weapons need to be
        // collected to be usable.
        if (newly != null && player.home == null && newly.kind == kind && (profile.weaponChoice || newly == Weapon.start(newly.kind))) player.home = newly
        // Only the home weapon or a collected weapon of the class can be switched to; an unknown id switches to none.
        val own = newly == null || (newly.kind == kind && (newly == player.home || newly in player.weapons))
        if (own && newly != player.weapon) {
            // The reserve stays with the weapon it belongs to.
            player.parked[player.weapon] = player.reserve
            player.weapon = newly
            // A returning weapon gets its parked reserve back, which may itself be null; a new one
            // starts full.
            player.reserve = if (newly in player.parked) player.parked.remove(newly) else fullReserve(player.team, newly)
        }
    }

    /** Spend a sonar: active for [SONAR_MILLIS]. */
    override fun useSonar(gunId: GunId, nowMillis: Long): Boolean {
        val player = players[gunId] ?: return false
        if (ended || !player.alive || player.sonars == 0) return false
        player.sonars--
        player.sonarUntilMillis = nowMillis + SONAR_MILLIS
        return true
    }

    /** End of the player's sonar, if any. */
    override fun sonarUntil(gunId: GunId): Long? = players[gunId]?.sonarUntilMillis

    /** Spend a hazard shield: protects from the field hazard for [HAZARD_SHIELD_MILLIS]. */
    override fun useHazardShield(gunId: GunId, nowMillis: Long): Boolean {
        val player = players[gunId] ?: return false
        if (ended || !hazards || !player.alive || player.hazardShields == 0) return false
        player.hazardShields--
        player.shieldedUntilMillis = nowMillis + HAZARD_SHIELD_MILLIS
        return true
    }

    /** Whether the player is protected from the field hazard right now ([hurtOffField]). */
    fun shielded(gunId: GunId, nowMillis: Long) = (players[gunId]?.shieldedUntilMillis ?: Long.MIN_VALUE) > nowMillis

    private fun heal(player: Player, code: PoiCode, nowMillis: Long): ItemUse {
        if (player.health >= maxHealth(player.team)) return ItemUse(ItemOutcome.FULL)
        // Hit within the last 5s → no healing yet, the player can retry once the 5s are up.
        val calm = player.lastDamageMillis + COMBAT_MILLIS
        if (nowMillis < calm) return ItemUse(ItemOutcome.IN_COMBAT, retryAtMillis = calm)
        // Heals at most the missing health: 90 of 100 with healAmount 25 gains 10.
        val healed = minOf(profile.healAmount, maxHealth(player.team) - player.health)
        player.health += healed
        // The cooldown is only set on a real heal, so FULL and IN_COMBAT results leave the point
        // usable.
        player.cooldowns[code.text] = profile.healCooldownSeconds * 1000L + nowMillis
        return ItemUse(ItemOutcome.HEALED, amount = healed)
    }

    private fun resupply(player: Player, code: PoiCode, nowMillis: Long): ItemUse {
        // No ammo mechanic, or reserve already full → nothing to resupply.
        val reserve = player.reserve ?: return ItemUse(ItemOutcome.FULL)
        val full = fullReserve(player.team, player.weapon) ?: return ItemUse(ItemOutcome.FULL)
        if (reserve >= full) return ItemUse(ItemOutcome.FULL)
        // Hit within the last 5s → no ammo yet, the player can retry once the 5s are up.
        val calm = player.lastDamageMillis + COMBAT_MILLIS
        if (nowMillis < calm) return ItemUse(ItemOutcome.IN_COMBAT, retryAtMillis = calm)
        player.reserve = full
        player.cooldowns[code.text] = nowMillis + profile.ammoCooldownSeconds * 1000L
        // The outcome reports the rounds added, e.g. 20 of 90 reserve gives 70.
        return ItemUse(ItemOutcome.RESUPPLIED, full - reserve)
    }

    override fun onTick(nowMillis: Long): List<ModeEffect> {
        if (ended) return emptyList()
        // Grenade clocks and due strikes first, before respawns or the time limit.
        val fused = grenadeClocks(nowMillis)
        // ifEmpty keeps a StateChanged when only a grenade clock changed, so clients still get an
        // update without a landing strike.
        val struck = strikesDue(nowMillis).ifEmpty { if (fused) listOf(ModeEffect.StateChanged) else emptyList() }
        // A strike may have ended the game; return its effects before the time limit or respawns
        // can add more.
        if (ended) return struck
        // Without tickets the game ends by time.
        if (tickets == null && nowMillis >= endMillis) { ended = true; return struck + ModeEffect.EndGame(EndReason.TIME_UP) }
        val effects = struck.toMutableList()
        players.forEach { (gunId, player) ->
            val respawnAt = player.respawnAtMillis ?: return@forEach
            // With point spawns or a team base the player must have reached it before respawning.
            val gated = pointSpawns || player.team in bases
            // A dead player whose delay has passed but who must walk to a base stays dead here
            // until atBase is set by arrivedAtSpawn or base.
            if (nowMillis >= respawnAt && (!gated || player.atBase)) {
                player.atBase = false
                player.alive = true
                player.health = maxHealth(player.team)
                player.reserve = fullReserve(player.team, player.weapon)
                player.respawnAtMillis = null
                effects.add(ModeEffect.Respawn(gunId))
                effects.add(ModeEffect.UnblockGun(gunId, profile.clipSize))
            }
        }
        // Field hazard: players off the field take damage.
        if (fieldHazard != null) effects += hurtOffField(nowMillis)
        return effects
    }

    override fun fieldHazard(): ZoneHazard? = fieldHazard

    /**
     * Field damage: once per [FIELD_TICK_MILLIS] every living player with a fresh position fix outside the field, and not
     * shielded, takes [FIELD_DAMAGE].
     */
    private fun hurtOffField(nowMillis: Long): List<ModeEffect> {
        // Field damage is applied at most once per FIELD_TICK_MILLIS no matter how often onTick
        // runs.
        if (nowMillis < nextFieldTick) return emptyList()
        nextFieldTick = nowMillis + FIELD_TICK_MILLIS
        val effects = mutableListOf<ModeEffect>()
        // Iterates over a copy since damage() may end the game while looping.
        players.toList().forEach { (gunId, player) ->
            val pos = player.position ?: return@forEach
            if (!player.alive || nowMillis - player.positionMillis > POSITION_MAX_AGE_MILLIS) return@forEach
            if (inside(profile.field, GeoPoint(pos.latitude, pos.longitude))) return@forEach
            if (shielded(gunId, nowMillis)) return@forEach
            effects += damage(gunId, FIELD_DAMAGE, nowMillis)
            if (ended) return effects // the game is over, nobody else to hurt
        }
        return effects
    }

    override fun states(): List<PlayerState> = players.map { (gunId, it) ->
        PlayerState(
            gunId, it.health, it.alive, it.respawnAtMillis,
            it.kills, it.deaths, it.team, it.reserve, it.lives,
            it.eliminated, it.spectator, it.outAtMillis,
            it.airstrikes, it.sonars, it.grenades, it.grenadePrimedUntilMillis, it.grenadeFuseUntilMillis,
            it.weapon?.id, it.weapons.map { w -> w.id },
            it.streakLoot, it.streakWeapon?.id, it.streakLootAtMillis, it.hazardShields,
            it.shieldedUntilMillis,
            // whether the player has to walk to a spawn point or base to respawn
            pointSpawns || it.team in bases,
        )
    }

    /** Kills per team, ordered by team, with the team's remaining tickets (null without tickets). */
    override fun teamScores() = teamKills.entries.sortedBy { it.key.value }.map {
        TeamScore(team = it.key, kills = it.value, tickets = teamTickets[it.key])
    }

    /**
     * With teams, once players have been eliminated, the only team with players left wins. Otherwise the team with the
     * most kills wins; a tie has no winner.
     */
    override fun winnerTeam(): TeamId? {
        // Elimination beats kills: once anyone is eliminated and exactly one team remains, that
        // team wins even with fewer kills.
        if (teams && players.values.any { it.eliminated }) {
            // Spectators are also marked eliminated, so they never count as a remaining team.
            players.values.filter { !it.eliminated }.map { it.team }.distinct().singleOrNull()?.let { return it }
        }
        // An empty teamKills map yields null; two teams sharing the best count also yield null.
        return teamKills.values.maxOrNull()?.let { best -> teamKills.filterValues { it == best }.keys.singleOrNull() }
    }

    private class Player(
        val team: TeamId?,
        var health: Int,
        var alive: Boolean = true,
        var respawnAtMillis: Long? = null,
        var kills: Int = 0,
        var deaths: Int = 0,
        var reserve: Int?, // spare ammo; null = no ammo mechanic
        var lives: Int?, // lives left; null = no limit
        var eliminated: Boolean = false,
        /** Watching the game without playing. */
        var spectator: Boolean = false,
        /** When the player was eliminated. */
        var outAtMillis: Long? = null,
        var lastDamageMillis: Long = Long.MIN_VALUE, // time of the last hit taken
        val cooldowns: MutableMap<String, Long> = mutableMapOf(),
        var streak: Int = 0, // kills since the last death
        var airstrikes: Int = 0, // collected airstrikes
        var sonars: Int = 0, // collected sonars
        var grenades: Int = 0, // collected grenades
        /** Primed grenade: the pin can be pulled until then ([Deathmatch.useGrenade]). */
        var grenadePrimedUntilMillis: Long? = null,
        /** Armed grenade: must be thrown before then ([Deathmatch.throwGrenade]), otherwise it goes off in hand. */
        var grenadeFuseUntilMillis: Long? = null,
        var kind: BlasterKind? = null, // the gun's class — loot only gives weapons of this class
        var weapon: Weapon? = null, // current weapon
        var home: Weapon? = null, // the class's home weapon
        val weapons: MutableList<Weapon> = mutableListOf(), // weapons collected for the current class
        val parked: MutableMap<Weapon?, Int?> = mutableMapOf(), // reserve left on weapons not in hand
        var sonarUntilMillis: Long? = null,
        var hazardShields: Int = 0, // collected hazard shields
        // what the last loot streak brought, for display
        var streakLoot: List<Loot> = emptyList(),
        var streakWeapon: Weapon? = null,
        var streakLootAtMillis: Long? = null,
        var shieldedUntilMillis: Long? = null, // hazard shield active until
        var position: Position? = null, // last position fix
        var positionMillis: Long = Long.MIN_VALUE, // when the position fix came
        var atBase: Boolean = false, // reached a spawn point or base while waiting to respawn
    )

    companion object {
        const val AIRSTRIKE_DAMAGE = 75
        const val AIRSTRIKE_RADIUS_METERS = 25.0
        const val AIRSTRIKE_WARNING_MILLIS = 10_000L // from call to impact
        const val COMBAT_MILLIS = 5_000L
        const val COOLDOWN_TOLERANCE_MILLIS = 250L
        const val HAZARD_SHIELD_MILLIS = 20_000L
        const val LOOT_COOLDOWN_MILLIS = 120_000L
        const val MAX_AIRSTRIKES = 1
        const val MAX_HAZARD_SHIELDS = 1
        const val MAX_SONARS = 1
        const val POSITION_MAX_AGE_MILLIS = 30_000L // older position fixes are ignored
        const val SONAR_MILLIS = 10_000L
        const val THROW_TOLERANCE_METERS = 5.0
    }
}

private const val FIELD_DAMAGE = 10 // damage per field tick off the field
private const val FIELD_TICK_MILLIS = 5_000L
private const val GRENADE_PRIME_MILLIS = 10_000L // primed → time to pull the pin
private const val GRENADE_FUSE_MILLIS = 5_000L // pin pulled → time to throw
private const val GRENADE_DELAY_MILLIS = 2_000L // thrown → impact
private const val GRENADE_RADIUS_METERS = 5.0 // grenade damage radius
private const val THROW_SIGHT_METERS = 20.0 // distance within which a thrower sees targets
private const val REFILL_COOLDOWN_MILLIS = 30_000L // per base/spawn point
