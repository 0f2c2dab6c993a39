package de.fenvizo.shared

/**
 * The game's weapon catalog: four rifles, four pistols.
 *
 * Wire ids: `4..7` rifles, `8..11` pistols.
 */
enum class Weapon(
    /** Wire id. */
    val id: Int,
    /** Which blaster function the weapon uses. */
    val kind: BlasterKind,
    /** Damage per shot. */
    val damage: Int,
    /** Magazine size: shots per magazine. */
    val clip: Int,
    /** Wait between single shots or between bursts [ms]. */
    val cooldownMillis: Long = 0L,
    /** Duration of one burst [ms]; only `BURST` weapons set it. */
    val burstMillis: Long = 0L,
    /** How the trigger hold gets translated into firing — see [FireMode]. */
    val mode: FireMode = FireMode.SINGLE,
    /**
     * AUTO: time between shots [ms]; BURST: time between two shots within a
     * burst — the burst duration itself is given by [burstMillis].
     * 0 for `SINGLE`.
     */
    val shotMillis: Long = 0L,
    /** Useful engagement range class. */
    val range: WeaponRange = WeaponRange.LONG,
) {
    ASSAULT_RIFLE(4, BlasterKind.RIFLE, damage = 15, clip = 30,
        mode = FireMode.AUTO, shotMillis = 150L),
    SNIPER(5, BlasterKind.RIFLE, damage = 100, clip = 5,
        cooldownMillis = 2000L),
    BURST_RIFLE(6, BlasterKind.RIFLE, damage = 20, clip = 21,
        cooldownMillis = 800L, burstMillis = 400L,
        mode = FireMode.BURST, shotMillis = 150L),
    GRENADE_LAUNCHER(7, BlasterKind.RIFLE, damage = 100, clip = 3,
        cooldownMillis = 3000L),
    PISTOL(8, BlasterKind.PISTOL, damage = 20, clip = 12,
        cooldownMillis = 300L),
    SHOTGUN(9, BlasterKind.PISTOL, damage = 50, clip = 6,
        cooldownMillis = 1000L,
        range = WeaponRange.SHORT),
    SUBMACHINE_GUN(10, BlasterKind.PISTOL, damage = 15, clip = 30,
        mode = FireMode.AUTO, shotMillis = 150L,
        range = WeaponRange.MEDIUM),
    MAGNUM(11, BlasterKind.PISTOL, damage = 50, clip = 6,
        cooldownMillis = 1000L);

    /** Hits needed with this weapon to bring [health] to zero. */
    fun hitsToKill(health: Int): Int = (health + damage - 1) / damage

    /**
     * Ideal fastest time-to-kill [ms]: from first shot to killing blow, modeled
     * on the firing rhythm.
     */
    fun timeToKillMillis(health: Int): Long {
        val shots = hitsToKill(health)
        // With one hit to kill there are zero gaps, so the time to kill is 0 ms in every mode.
        val between = shots - 1L
        return when (mode) {
            FireMode.AUTO -> between * shotMillis
            FireMode.SINGLE -> between * cooldownMillis
            FireMode.BURST -> {
                // The first shot is not counted, and every third remaining shot starts a new
                // burst. For the burst rifle at 100 health: 5 hits, 4 gaps, 1 burst cycle and 1
                // inside shot, giving 800 + 150 = 950 ms.
                val bursts = between / BURST_SHOTS
                val inside = between % BURST_SHOTS
                bursts * cooldownMillis + inside * shotMillis
            }
        }
    }

    /**
     * Sustained shots per second.
     * BURST counts [BURST_SHOTS] shots per cooldown cycle.
     */
    fun shotsPerSecond(): Double = when (mode) {
        // Divides by shotMillis or cooldownMillis, so a weapon with 0 there for its mode would
        // give infinity.
        FireMode.AUTO -> 1000.0 / shotMillis
        FireMode.SINGLE -> 1000.0 / cooldownMillis
        // One burst of 3 shots per 800 ms cooldown gives 3.75 shots per second. burstMillis is not
        // part of this rate.
        FireMode.BURST -> BURST_SHOTS * 1000.0 / cooldownMillis
    }

    companion object {
        /** Shots per burst for the only burst weapon, the burst rifle. */
        const val BURST_SHOTS = 3

        /**
         * A null or unknown id returns null rather than throwing.
         */
        fun byId(id: Int?): Weapon? = entries.firstOrNull { it.id == id }

        /** The weapon a start loadout issues for the function. */
        fun start(kind: BlasterKind): Weapon = when (kind) {
            // The when has no else branch, so a new BlasterKind will not compile until it gets a
            // start weapon.
            BlasterKind.RIFLE -> ASSAULT_RIFLE
            BlasterKind.PISTOL -> PISTOL
        }

        /** All weapons of a function. */
        fun of(kind: BlasterKind): List<Weapon> = entries.filter { it.kind == kind }
    }
}
