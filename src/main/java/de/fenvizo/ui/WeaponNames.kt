/*
 * Maps each Weapon to a localized display name and a white vector silhouette. weaponNameRes picks
 * a string resource id, and weaponName resolves it during composition through stringResource.
 * weaponIcon reads from a lazily built map whose entries come from icon, which parses a path
 * string into a 24x24 ImageVector filled white. That map is built once, on the first weaponIcon
 * call, and every later call reads the same instances.
 */
package de.fenvizo.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.fenvizo.R
import de.fenvizo.shared.Weapon

/**
 * Used as an expression with no else branch, this when must cover every Weapon case, so a new
 * constant fails to compile here until it gets a string id. Unlike weaponName, it can be called
 * outside composition.
 */
fun weaponNameRes(weapon: Weapon): Int =
    when (weapon) {
        Weapon.ASSAULT_RIFLE -> R.string.weapon_assault_rifle
        Weapon.SNIPER -> R.string.weapon_sniper
        Weapon.BURST_RIFLE -> R.string.weapon_burst_rifle
        Weapon.GRENADE_LAUNCHER -> R.string.weapon_grenade_launcher
        Weapon.PISTOL -> R.string.weapon_pistol
        Weapon.SHOTGUN -> R.string.weapon_shotgun
        Weapon.SUBMACHINE_GUN -> R.string.weapon_submachine_gun
        Weapon.MAGNUM -> R.string.weapon_magnum
    }

/** The current locale's display name of the weapon. */
@Composable
fun weaponName(weapon: Weapon): String = stringResource(weaponNameRes(weapon))

/** White weapon silhouette on a 24x24 viewport. */
fun weaponIcon(weapon: Weapon): ImageVector = weaponIcons.getValue(weapon)

/**
 * The viewport of 24 units matches the 24.dp default size, so one path unit is one dp. For
 * example, the assault rifle's "M1,9 L5,9" runs from x=1dp to x=5dp. Each call parses its path
 * string afresh, so it is only called while the lazy map is built.
 */
private fun icon(name: String, path: String, fillType: PathFillType = PathFillType.NonZero): ImageVector =
    ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    )
        .addPath(
            pathData = PathParser().parsePathString(path).toNodes(),
            fill = SolidColor(Color.White),
            pathFillType = fillType,
        )
        .build()

/**
 * Unlike the when above, the compiler does not check that this map covers every Weapon.
 * weaponIcon's getValue throws NoSuchElementException for a missing key. Kotlin's default lazy is
 * synchronized, so all icons are parsed once, on first access.
 */
private val weaponIcons: Map<Weapon, ImageVector> by lazy {
    // Each "M ... Z" after the first adds a separate subpath. With NonZero, these subpaths fill as
    // extra solid parts. Only the pistol uses EvenOdd, so wherever its later subpaths overlap the
    // outline, they are cut out as holes.
    mapOf(
        Weapon.ASSAULT_RIFLE to icon(
            "AssaultRifle",
            "M1,9 L5,9 L6,10 L17,10 L17,9.2 L23,9.2 L23,10.8 L17,10.8 L17,12.5 " +
                "L13,12.5 L14.5,17 L12.3,17.5 L11,12.5 L9.6,12.5 L8.6,16 L6.6,15.6 " +
                "L7.4,12.5 L5,12.5 L1,14 Z",
        ),
        Weapon.SNIPER to icon(
            "Sniper",
            "M1,10.5 L5,10 L6,11 L15,11 L15,10.4 L23.5,10.4 L23.5,11.6 L15,11.6 " +
                "L15,13 L9.5,13 L8.6,16 L6.6,15.6 L7.2,13 L5,13 L1,14.5 Z " +
                "M8,7.4 L14,7.4 L14,9.2 L8,9.2 Z M9.5,9 L10.5,9 L10.5,11 L9.5,11 Z " +
                "M11.8,9 L12.8,9 L12.8,11 L11.8,11 Z",
        ),
        Weapon.BURST_RIFLE to icon(
            "BurstRifle",
            "M1,8 L5,8 L6,9 L15,9 L15,8.2 L19,8.2 L19,9.8 L15,9.8 L15,11.5 " +
                "L11.5,11.5 L12.8,15.5 L10.7,16 L9.5,11.5 L8.4,11.5 L7.5,14.6 " +
                "L5.6,14.2 L6.3,11.5 L5,11.5 L1,13 Z M19.6,12.6 L21,12.6 L21,14 " +
                "L19.6,14 Z M21.8,12.6 L23.2,12.6 L23.2,14 L21.8,14 Z " +
                "M17.4,12.6 L18.8,12.6 L18.8,14 L17.4,14 Z",
        ),
        Weapon.GRENADE_LAUNCHER to icon(
            "GrenadeLauncher",
            "M1,10 L3,9 L19.5,9 L19.5,8 L23,8 L23,14 L19.5,14 L19.5,13 L13,13 " +
                "L12,17.5 L9.8,17 L10.6,13 L3,13 L1,15 Z",
        ),
        Weapon.PISTOL to icon(
            "Pistol",
            "M2.7,5.3 L3.6,4.3 L22.4,4.3 L23,5.2 L23,11 L15.2,11.2 L9.6,19.4 " +
                "L6.6,18.8 L1.3,18.2 L1,17.1 L4.6,9 L2.7,9 Z M8.6,9 L12.8,9 L12.8,10.8 " +
                "L11.2,11.7 L8.6,11.7 Z M7.4,13 L12.6,13 L9,17.6 L6.1,17.1 Z",
            PathFillType.EvenOdd,
        ),
        Weapon.SHOTGUN to icon(
            "Shotgun",
            "M1,10.8 L5.5,9.5 L23,9.5 L23,11 L14,11 L14,11.8 L19.5,11.8 " +
                "L19.5,13.4 L10.6,13.4 L9.6,16.4 L7.4,16 L8,12.6 L5.5,12.6 L1,14.2 Z",
        ),
        Weapon.SUBMACHINE_GUN to icon(
            "SubmachineGun",
            "M2,8.5 L18,8.5 L18,9.2 L22,9.2 L22,10.8 L18,10.8 L18,12 L13.8,12 " +
                "L13.8,19 L11.4,19 L11.4,12 L9.4,12 L8.4,16.2 L6,15.8 L6.8,12 " +
                "L2,12 Z",
        ),
        Weapon.MAGNUM to icon(
            "Magnum",
            "M3,8.5 L19,8.5 L19,7.6 L23,7.6 L23,10.4 L13,10.4 L13,11.6 L10.5,13 " +
                "L9.2,13 L7.2,19 L3.4,18.4 L5.8,11.6 L3,11.6 Z M9.8,7 L13.6,7 " +
                "L13.6,8.5 L9.8,8.5 Z",
        ),
    )
}
