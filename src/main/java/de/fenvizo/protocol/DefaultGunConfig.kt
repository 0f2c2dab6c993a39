package de.fenvizo.protocol

/**
 * The configuration a fresh gun ships with.
 */
object DefaultGunConfig {

    /**
     * Shared defaults for every slot: IR power 255 and 25, both LED powers and the motor all 255.
     */
    private fun weapon(
        slot: Int,
        triggerMode: TriggerMode,
        rateOfFire: Int,
        flashMode: FlashMode,
        ammoPerShot: Int,
        lowAmmo: Int,
    ) = WeaponDefinition(
        id = slot,
        triggerMode = triggerMode,
        rateOfFire = rateOfFire,
        powerIr1 = 255,
        powerIr2 = 25,
        powerLed1 = 255,
        powerLed2 = 255,
        powerMotor = 255,
        flashLed1 = flashMode,
        flashLed2 = FlashMode.NONE,
        flashParam1 = ammoPerShot,
        flashParam2 = lowAmmo,
    )

    /**
     * Slot numbers 0 to 3 are passed explicitly, so list order and slot need not coincide.
     */
    val weapons: List<WeaponDefinition> = listOf(
        weapon(0, TriggerMode.Single, rateOfFire = 20, flashMode = FlashMode.SQUARE_WAVE, ammoPerShot = 1, lowAmmo = 3),
        weapon(1, TriggerMode.Burst(shots = 5), rateOfFire = 10, flashMode = FlashMode.SQUARE_WAVE, ammoPerShot = 5, lowAmmo = 3),
        weapon(2, TriggerMode.FullAuto, rateOfFire = 10, flashMode = FlashMode.SQUARE_WAVE, ammoPerShot = 4, lowAmmo = 3),
        weapon(3, TriggerMode.Plasma, rateOfFire = 40, flashMode = FlashMode.GLOW, ammoPerShot = 15, lowAmmo = 4),
    )

    /**
     * No flash on being shot, and no trigger-mode override.
     */
    val shotConfig: ShotConfig = ShotConfig(
        autoRecoil = true,
        autoFlashOnShooting = true,
        autoFlashOnBeingShot = false,
        triggerModeOverride = null,
    )

    /**
     * An RX mask of 0b1111 fills all four low bits.
     */
    val irConfig: IrConfig = IrConfig(
        txRepeats = 2,
        randomiseTxTimes = true,
        rxEnableMask = 0b1111,
        clipOnCheckInterval = 6,
    )

    /** Every entry a fresh gun powers on with. */
    val entries: List<ConfigEntry> get() = weapons + shotConfig + irConfig
}
