package de.fenvizo.shared

/**
 * A game mode. Pure: it evaluates events and returns effects – nothing is
 * spoken here.
 */
interface GameMode {

    /** A player joins the game. */
    fun addPlayer(gunId: GunId, team: TeamId?, nowMillis: Long): List<ModeEffect>

    /** A player went offline. Default: no effects. */
    fun removePlayer(gunId: GunId, nowMillis: Long): List<ModeEffect> = emptyList()

    /** [weaponId] = the shooter's chosen weapon (see [Weapon]); null = weapon unknown. */
    fun onHit(shooter: GunId, target: GunId, nowMillis: Long, weaponId: Int? = null): List<ModeEffect>

    /**
     * A grenade hit from [owner] on [target]. Default: no effects.
     */
    fun onGrenadeHit(owner: GunId?, target: GunId, nowMillis: Long): List<ModeEffect> = emptyList()

    /** Reload of [rounds] rounds. */
    fun onReload(gunId: GunId, rounds: Int) {}

    /** Use of an item by [code]. Default: not supported. */
    fun useItem(gunId: GunId, code: PoiCode, nowMillis: Long): ItemUse =
        ItemUse(ItemOutcome.UNSUPPORTED)

    /** A player's position report. */
    fun onPosition(gunId: GunId, position: Position, nowMillis: Long) {}

    /** Active zone to draw, otherwise null. */
    fun zone(): Zone? = null

    /** Calls an airstrike on ([latitude], [longitude]). `false` = not supported
     *  or rejected. */
    fun callAirstrike(gunId: GunId, latitude: Double, longitude: Double, nowMillis: Long): Boolean = false

    /** Pending airstrikes, otherwise empty. */
    fun strikes(): List<Strike> = emptyList()

    /** Sets a player's weapon. */
    fun setWeapon(gunId: GunId, kind: BlasterKind?, weaponId: Int) {}

    /** Uses the sonar. True = accepted. Default: not supported. */
    fun useSonar(gunId: GunId, nowMillis: Long): Boolean = false

    /** Until when a player's sonar stays active, otherwise null. */
    fun sonarUntil(gunId: GunId): Long? = null

    /** Unlocks a grenade. True = unlocked. */
    fun useGrenade(gunId: GunId, nowMillis: Long): Boolean = false

    /** Throws a grenade at ([latitude], [longitude]). True = thrown.
     *  Default: no grenade active. */
    fun throwGrenade(gunId: GunId, latitude: Double, longitude: Double, nowMillis: Long): Boolean = false

    /** Whether [viewer] sees the target [target] within the throw radius. Default: never. */
    fun seesInThrowRadius(viewer: GunId, target: GunId, nowMillis: Long): Boolean = false

    /** Active field hazard to draw; null = none. */
    fun fieldHazard(): ZoneHazard? = null

    /** Triggers the shield pulse against an active field event; true = accepted. */
    fun useHazardShield(gunId: GunId, nowMillis: Long): Boolean = false

    /** Control points with their current score, otherwise empty. */
    fun controlPoints(): List<ControlPoint> = emptyList()

    /** Assault situation, otherwise null. */
    fun assault(): AssaultState? = null

    /** Flag situation, otherwise empty. */
    fun flags(): List<TeamFlag> = emptyList()

    /** Supply drops, otherwise empty. */
    fun drops(): List<SupplyDrop> = emptyList()

    /** Boxes that were looted, otherwise empty. */
    fun lootTaken(): List<String> = emptyList()

    /** Contacts currently shown, otherwise empty. */
    fun pinged(): List<PlayerPosition> = emptyList()

    /**
     * Log messages collected so far. Default: none.
     */
    fun drainLog(): List<String> = emptyList()

    /** Team scores, otherwise empty. */
    fun teamScores(): List<TeamScore> = emptyList()

    /** Winning team or null. */
    fun winnerTeam(): TeamId? = null

    /** Game tick (for timed effects such as zone damage). */
    fun onTick(nowMillis: Long): List<ModeEffect>

    /** Visible state after everything so far. */
    fun states(): List<PlayerState>
}
