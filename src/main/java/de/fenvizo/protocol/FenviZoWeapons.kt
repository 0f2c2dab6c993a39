/*
 * Defines eight fixed weapon presets and splits them into rifle and pistol sets, which forModel
 * selects by gun model, returning nothing for an unknown model.
 */
package de.fenvizo.protocol

object FenviZoWeapons {
    val assaultRifle = weapon(4, TriggerMode.FullAuto, 3, 255, 25, 15, 4)
    val sniper = weapon(5, TriggerMode.Single, 40, 255, 0, 30, 1)
    val burstRifle = weapon(6, TriggerMode.Burst(3), 3, 255, 25, 24, 3)
    val grenadeLauncher = weapon(7, TriggerMode.Single, 60, 255, 255, 30, 1)
    val pistol = weapon(8, TriggerMode.Single, 6, 255, 60, 24, 1)
    val shotgun = weapon(9, TriggerMode.Single, 20, 40, 255, 30, 1)
    val submachineGun = weapon(10, TriggerMode.FullAuto, 3, 150, 60, 20, 4)
    val magnum = weapon(11, TriggerMode.Single, 20, 255, 25, 30, 1)

    val rifleWeapons = listOf(assaultRifle, sniper, burstRifle, grenadeLauncher)
    val pistolWeapons = listOf(pistol, shotgun, submachineGun, magnum)

    /**
     * An unknown model gets an empty list, not an exception.
     */
    fun forModel(model: GunModel): List<WeaponDefinition> = when (model) {
        GunModel.Rifle -> rifleWeapons
        GunModel.Pistol -> pistolWeapons
        is GunModel.Unknown -> emptyList()
    }

    /**
     * The two 0xff arguments are fixed for every preset; the final argument is 4 when flash is
     * GLOW, otherwise 3.
     */
    private fun weapon(
        id: Int,
        triggerMode: TriggerMode,
        rate: Int,
        ir1: Int,
        ir2: Int,
        recoil: Int,
        flashes: Int,
        flash: FlashMode = FlashMode.SQUARE_WAVE,
    ) = WeaponDefinition(
        id, triggerMode, rate, ir1, ir2, 0xff, 0xff, recoil, flash,
        FlashMode.NONE, flashes, if (flash == FlashMode.GLOW) 4 else 3,
    )
}
