package de.fenvizo.protocol

/**
 * The configuration a fresh gun ships with.
 */
object DefaultGunConfig {

    /**
     * Shared defaults for every slot: damage 25, and hit indicator, health, shield and shield
     * duration all 255.
     */
    private fun weapon(
        slot: Int,
        triggerMode: TriggerMode,
        rateOfFire: Int,
        flashMode: FlashMode,
        ammoPerShot: Int,
        lowAmmo: Int,
    ) = WeaponDefinition(
        slot = slot,
        triggerMode = triggerMode,
        rateOfFire = rateOfFire,
        hitIndicatorDuration = 255,
        damage = 25,
        health = 255,
        shield = 255,
        shieldDuration = 255,
        emptyFlashMode = flashMode,
        normalFlashMode = FlashMode.NONE,
        ammoPerShot = ammoPerShot,
        lowAmmo = lowAmmo,
    )

    /**
     * Slot numbers 0 to 3 are passed explicitly, so list order and slot need not coincide.
     */
    val weapons: List<WeaponDefinition> = listOf(
        weapon(0, TriggerMode.Single, rateOfFire = 20, flashMode = FlashMode.SQUARE_WAVE, ammoPerShot = 1, lowAmmo = 3),
        weapon(1, TriggerMode.Burst(count = 5), rateOfFire = 10, flashMode = FlashMode.SQUARE_WAVE, ammoPerShot = 5, lowAmmo = 3),
        weapon(2, TriggerMode.FullAuto, rateOfFire = 10, flashMode = FlashMode.SQUARE_WAVE, ammoPerShot = 4, lowAmmo = 3),
        weapon(3, TriggerMode.Plasma, rateOfFire = 40, flashMode = FlashMode.GLOW, ammoPerShot = 15, lowAmmo = 4),
    )

    /**
     * The clip-on sensor is off, so no clip-on sound id is set.
     */
    val shotConfig: ShotConfig = ShotConfig(
        playHitSound = true,
        playClipSound = true,
        clipOnSensorEnabled = false,
        clipOnSoundId = null,
    )

    /**
     * A team of 0b1111 fills all four low bits.
     */
    val irConfig: IrConfig = IrConfig(
        playerId = 2,
        teamOverride = true,
        team = 0b1111,
        power = 6,
    )

    /** Every entry a fresh gun powers on with. */
    val entries: List<ConfigEntry> get() = weapons + shotConfig + irConfig
}
