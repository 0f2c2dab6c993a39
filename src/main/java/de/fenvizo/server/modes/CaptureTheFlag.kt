package de.fenvizo.server.modes

import de.fenvizo.shared.BlasterKind
import de.fenvizo.shared.EndReason
import de.fenvizo.shared.GameMode
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.GunId
import de.fenvizo.shared.ItemOutcome
import de.fenvizo.shared.ItemUse
import de.fenvizo.shared.ModeEffect
import de.fenvizo.shared.PlayerState
import de.fenvizo.shared.PoiCode
import de.fenvizo.shared.PoiType
import de.fenvizo.shared.Position
import de.fenvizo.shared.TeamFlag
import de.fenvizo.shared.TeamId
import de.fenvizo.shared.TeamScore
import de.fenvizo.shared.VirtualPois
import de.fenvizo.shared.Zone
import de.fenvizo.shared.visiblePois

/**
 * Capture the Flag on top of the Deathmatch rules.
 *
 * Every team with a visible base has a flag there. `useItem` handles BASE and FLAG POIs;
 * everything else goes to the wrapped mode.
 *
 * A carrier who dies or leaves drops the flag at their last known position, or it goes home
 * when that position is not recent and accurate.
 */
class CaptureTheFlag(
    private val rules: Deathmatch,
    private val profile: GameProfile,
) : GameMode {

    /** One flag per team that has a visible base. */
    private val flags = profile.visiblePois()
        .mapNotNull { PoiCode.parse(it.code)?.baseTeam }
        .filter { it.value < profile.teams }
        .distinct()
        .sortedBy { it.value }
        .associateWith { Flag() }

    /** Last reported position and time per player; a dropped flag lies there. */
    private val positions = mutableMapOf<GunId, Pair<Position, Long>>()
    private val captures = mutableMapOf<TeamId, Int>()
    private var ended = false
    private var winner: TeamId? = null
    private val pending = ArrayList<ModeEffect>()

    override fun onPosition(gunId: GunId, position: Position, nowMillis: Long) {
        // Stored before forwarding so a drop on the same tick can use this position.
        positions[gunId] = position to nowMillis
        rules.onPosition(gunId, position, nowMillis)
    }

    override fun onHit(shooter: GunId, target: GunId, nowMillis: Long, weaponId: Int?): List<ModeEffect> =
        rules.onHit(shooter, target, nowMillis, weaponId).also { dropFromTheOut(nowMillis) }

    override fun onGrenadeHit(owner: GunId?, target: GunId, nowMillis: Long): List<ModeEffect> =
        rules.onGrenadeHit(owner, target, nowMillis).also { dropFromTheOut(nowMillis) }

    override fun removePlayer(gunId: GunId, nowMillis: Long): List<ModeEffect> {
        val effects = rules.removePlayer(gunId, nowMillis)
        // A leaving carrier's flag always goes home, even if a recent position is known, and their
        // stored position is kept.
        flags.forEach { (team, flag) ->
            if (flag.carrier == gunId) {
                flag.goHome()
                pending += ModeEffect.FlagChanged(gunId, team, ItemOutcome.FLAG_HOME)
            }
        }
        // The removal can also leave other carriers out, so their flags are checked as well.
        dropFromTheOut(nowMillis)
        return effects
    }

    /**
     * Takes the flag from every carrier who is dead or no longer in the game.
     *
     * The flag lies at their last reported position if that position is at most ten seconds old
     * and accurate; otherwise it goes home.
     */
    private fun dropFromTheOut(nowMillis: Long) {
        flags.forEach { (team, flag) ->
            val carrier = flag.carrier ?: return@forEach
            if (stateOf(carrier)?.alive == true) return@forEach

            // A carrier with no reported position gets Long.MIN_VALUE, so no position is found and
            // the flag goes home.
            val (at, atMillis) = positions[carrier] ?: (null to Long.MIN_VALUE)
            // A position counts only when it is at most 10 s old and accurate; for example, one
            // reported at 50_000 is still used at 60_000 but not at 60_001.
            val trusted = at != null && nowMillis - atMillis <= 10_000L && VirtualPois.accurate(at)
            flag.carrier = null
            if (trusted) {
                flag.lying = at
                flag.returnAtMillis = nowMillis + RETURN_MILLIS
                pending += ModeEffect.FlagChanged(carrier, team, ItemOutcome.FLAG_DROPPED)
            } else {
                flag.goHome()
                pending += ModeEffect.FlagChanged(carrier, team, ItemOutcome.FLAG_HOME)
            }
        }
    }

    override fun useItem(gunId: GunId, code: PoiCode, nowMillis: Long): ItemUse {
        val me = stateOf(gunId)
        val team = me?.team
        // After the end, or for players without a team, flag handling is skipped completely.
        if (ended || me == null || team == null) return rules.useItem(gunId, code, nowMillis)
        return when (code.type) {
            PoiType.BASE -> atBase(me, team, code, nowMillis)
            PoiType.FLAG -> atLyingFlag(me, team, code)
            else -> rules.useItem(gunId, code, nowMillis)
        }
    }

    /** At a base: take another team's flag, or score with one at your own base. */
    private fun atBase(me: PlayerState, team: TeamId, code: PoiCode, nowMillis: Long): ItemUse {
        val baseTeam = code.baseTeam ?: return rules.useItem(me.gunId, code, nowMillis)
        val flag = flags[baseTeam] ?: return rules.useItem(me.gunId, code, nowMillis)
        if (!me.alive) return rules.useItem(me.gunId, code, nowMillis)

        val carrying = carriedBy(me.gunId)
        return when {
            // Touching your own base without a flag falls through to the wrapped mode, so base
            // items there still work.
            baseTeam == team && carrying == null -> rules.useItem(me.gunId, code, nowMillis)
            // A team can only score while its own flag is at home.
            baseTeam == team && flags[team]?.home == false -> ItemUse(ItemOutcome.FLAG_AWAY)
            // carrying is non-null here because the first branch handled the null case.
            baseTeam == team -> score(me.gunId, team, checkNotNull(carrying))
            else -> when {
                // A player holds at most one flag; carriedBy relies on this by returning the first
                // match.
                carrying != null -> ItemUse(ItemOutcome.FULL)
                !flag.home -> ItemUse(ItemOutcome.FLAG_AWAY)
                else -> take(me.gunId, baseTeam, flag)
            }
        }
    }

    /** On a dropped flag: pick it up, or send it home when it is your own. */
    private fun atLyingFlag(me: PlayerState, team: TeamId, code: PoiCode): ItemUse {
        val flagTeam = code.flagTeam ?: return ItemUse(ItemOutcome.UNSUPPORTED)
        val flag = flags[flagTeam] ?: return ItemUse(ItemOutcome.UNSUPPORTED)
        // Only a flag that is actually lying can be picked up or returned; a carried or home flag
        // gives UNSUPPORTED.
        flag.lying ?: return ItemUse(ItemOutcome.UNSUPPORTED)

        return when {
            !me.alive -> ItemUse(ItemOutcome.OUT)
            flagTeam == team -> {
                flag.goHome()
                pending += ModeEffect.FlagChanged(me.gunId, flagTeam, ItemOutcome.FLAG_RETURNED)
                ItemUse(ItemOutcome.FLAG_RETURNED)
            }
            carriedBy(me.gunId) != null -> ItemUse(ItemOutcome.FULL)
            else -> take(me.gunId, flagTeam, flag)
        }
    }

    private fun take(gunId: GunId, flagTeam: TeamId, flag: Flag): ItemUse {
        flag.carrier = gunId
        flag.lastCarrier = gunId
        flag.lying = null
        flag.returnAtMillis = null
        pending += ModeEffect.FlagChanged(gunId, flagTeam, ItemOutcome.FLAG_TAKEN)
        return ItemUse(ItemOutcome.FLAG_TAKEN)
    }

    private fun score(gunId: GunId, team: TeamId, flagTeam: TeamId): ItemUse {
        checkNotNull(flags[flagTeam]).goHome()
        captures[team] = (captures[team] ?: 0) + 1
        pending += ModeEffect.FlagChanged(gunId, flagTeam, ItemOutcome.FLAG_SCORED)
        // Reaching profile.flagCaptures ends the game at once; later item use is passed to the
        // wrapped mode because ended is set.
        if (captures.getValue(team) >= profile.flagCaptures) {
            ended = true
            winner = team
            pending += ModeEffect.EndGame(EndReason.WIN_CONDITION)
        }
        return ItemUse(ItemOutcome.FLAG_SCORED)
    }

    override fun onTick(nowMillis: Long): List<ModeEffect> {
        val effects = rules.onTick(nowMillis).toMutableList()
        // When the wrapped mode ends the game it ends here too; on time-up the team with the
        // most captures wins.
        if (!ended && effects.any { it is ModeEffect.EndGame }) {
            ended = true
            // Time-up ranks by captures, and a tie or no captures gives no winner; any other end
            // of the game keeps the wrapped mode's winner.
            winner = if (effects.any { it == ModeEffect.EndGame(EndReason.TIME_UP) }) mostCaptures() else rules.winnerTeam()
        }
        if (!ended) {
            // Flags are dropped before the timeout check, so a flag dropped on this tick gets the
            // full RETURN_MILLIS before it goes home.
            dropFromTheOut(nowMillis)
            flags.forEach { (team, flag) ->
                val at = flag.returnAtMillis ?: return@forEach
                // A flag that was picked up again had its timer cleared in take, so only a flag
                // still lying is sent home.
                if (flag.carrier == null && at <= nowMillis) {
                    flag.goHome()
                    // A flag that was never carried has no lastCarrier and goes home without an
                    // effect.
                    flag.lastCarrier?.let { pending += ModeEffect.FlagChanged(it, team, ItemOutcome.FLAG_HOME) }
                }
            }
        }
        // Changes from hits, item use and removals are collected in pending and sent out only on
        // the next tick, after StateChanged.
        if (pending.isNotEmpty()) {
            effects += ModeEffect.StateChanged
            effects += pending
            pending.clear()
        }
        return effects
    }

    /**
     * Called only when the game is out of time, never when the objective is won.
     *
     * The single team with the most captures, or null when nobody captured or the best is shared.
     */
    private fun mostCaptures(): TeamId? =
        captures.values.maxOrNull()?.let { best -> captures.filterValues { it == best }.keys.singleOrNull() }

    private fun carriedBy(gunId: GunId): TeamId? = flags.entries.firstOrNull { it.value.carrier == gunId }?.key

    private fun stateOf(gunId: GunId) = rules.states().firstOrNull { it.gunId == gunId }

    override fun teamScores(): List<TeamScore> =
        rules.teamScores().map { it.copy(points = captures[it.team] ?: 0) }

    override fun flags(): List<TeamFlag> = flags.map { (team, flag) ->
        TeamFlag(
            team = team,
            carrier = flag.carrier,
            latitude = flag.lying?.latitude,
            longitude = flag.lying?.longitude,
            returnAtMillis = flag.returnAtMillis,
        )
    }

    override fun winnerTeam(): TeamId? = winner

    override fun zone(): Zone? = rules.zone()

    override fun fieldHazard() = rules.fieldHazard()

    override fun assault() = rules.assault()

    override fun controlPoints() = rules.controlPoints()

    override fun setWeapon(gunId: GunId, kind: BlasterKind?, weaponId: Int) =
        rules.setWeapon(gunId, kind, weaponId)

    override fun lootTaken() = rules.lootTaken()

    override fun drops() = rules.drops()

    override fun states() = rules.states()

    override fun strikes() = rules.strikes()

    override fun onReload(gunId: GunId, rounds: Int) = rules.onReload(gunId, rounds)

    override fun addPlayer(gunId: GunId, team: TeamId?, nowMillis: Long) = rules.addPlayer(gunId, team, nowMillis)

    override fun useSonar(gunId: GunId, nowMillis: Long) = rules.useSonar(gunId, nowMillis)

    override fun sonarUntil(gunId: GunId) = rules.sonarUntil(gunId)

    override fun callAirstrike(gunId: GunId, latitude: Double, longitude: Double, nowMillis: Long) =
        rules.callAirstrike(gunId, latitude, longitude, nowMillis)

    override fun useHazardShield(gunId: GunId, nowMillis: Long) = rules.useHazardShield(gunId, nowMillis)

    override fun throwGrenade(gunId: GunId, latitude: Double, longitude: Double, nowMillis: Long) =
        rules.throwGrenade(gunId, latitude, longitude, nowMillis)

    override fun useGrenade(gunId: GunId, nowMillis: Long) = rules.useGrenade(gunId, nowMillis)

    override fun seesInThrowRadius(viewer: GunId, target: GunId, nowMillis: Long) =
        rules.seesInThrowRadius(viewer, target, nowMillis)

    override fun drainLog(): List<String> = rules.drainLog()

    override fun pinged() = rules.pinged()

    /** One team's flag. */
    private class Flag(
        var carrier: GunId? = null,
        var lying: Position? = null,
        var returnAtMillis: Long? = null,
        var lastCarrier: GunId? = null,
    ) {
        // A dropped flag has a return time but no carrier, so it is not home; only goHome or a
        // flag that was never moved makes this true.
        val home get() = carrier == null && returnAtMillis == null

        fun goHome() {
            carrier = null
            lying = null
            returnAtMillis = null
        }
    }

    /** How long a dropped flag lies before it goes home. */
    companion object {
        /**
         * For example, a flag dropped at 100_000 goes home on the first tick at or after 130_000.
         */
        const val RETURN_MILLIS = 30_000L
    }
}
