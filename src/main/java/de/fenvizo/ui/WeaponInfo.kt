/*
 * Builds the Compose pieces that show weapons and tactical items. Each Weapon, FireMode and
 * WeaponRange is mapped to a string resource, and those strings feed the item buttons, the stat
 * card, the compact readout and the comparison table. TacticalItem is the shared tap-and-hold
 * button that WeaponItem wraps. WeaponCard, WeaponValues and WeaponTable all take a health value
 * and format Weapon.timeToKillMillis through seconds. StreakLootOverlay reads the streak loot from
 * GameUiState and hides itself on a timer measured from the drop time, while all colours and
 * shapes come from Design.current.
 */
package de.fenvizo.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.fenvizo.R
import de.fenvizo.game.GameUiState
import de.fenvizo.game.StreakLootShown
import de.fenvizo.settings.lootName
import de.fenvizo.shared.FireMode
import de.fenvizo.shared.Weapon
import de.fenvizo.shared.WeaponRange
import de.fenvizo.ui.theme.Design
import java.util.Locale
import kotlinx.coroutines.delay

/** Short display code for each weapon, shown on weapon items. */
@StringRes
fun weaponCodeRes(weapon: Weapon): Int = when (weapon) {
    // The when has no else branch, so every Weapon constant needs an entry here, and adding a
    // constant without one stops compilation.
    Weapon.ASSAULT_RIFLE -> R.string.weapon_code_assault_rifle
    Weapon.SNIPER -> R.string.weapon_code_sniper
    Weapon.BURST_RIFLE -> R.string.weapon_code_burst_rifle
    Weapon.GRENADE_LAUNCHER -> R.string.weapon_code_grenade_launcher
    Weapon.PISTOL -> R.string.weapon_code_pistol
    Weapon.SHOTGUN -> R.string.weapon_code_shotgun
    Weapon.SUBMACHINE_GUN -> R.string.weapon_code_submachine_gun
    Weapon.MAGNUM -> R.string.weapon_code_magnum
}

/**
 * Picks the tip text shown at the bottom of WeaponCard, with the same exhaustive-when rule as
 * weaponCodeRes.
 */
@StringRes
private fun weaponTipRes(weapon: Weapon): Int = when (weapon) {
    Weapon.ASSAULT_RIFLE -> R.string.weapon_tip_assault_rifle
    Weapon.SNIPER -> R.string.weapon_tip_sniper
    Weapon.BURST_RIFLE -> R.string.weapon_tip_burst_rifle
    Weapon.GRENADE_LAUNCHER -> R.string.weapon_tip_grenade_launcher
    Weapon.PISTOL -> R.string.weapon_tip_pistol
    Weapon.SHOTGUN -> R.string.weapon_tip_shotgun
    Weapon.SUBMACHINE_GUN -> R.string.weapon_tip_submachine_gun
    Weapon.MAGNUM -> R.string.weapon_tip_magnum
}

/**
 * Resolves through stringResource, so it can only be called during composition, which is why the
 * callers use it inline in their text.
 */
@Composable
private fun fireModeName(mode: FireMode): String = stringResource(
    when (mode) {
        FireMode.AUTO -> R.string.weapon_mode_auto
        FireMode.SINGLE -> R.string.weapon_mode_single
        FireMode.BURST -> R.string.weapon_mode_burst
    },
)

/**
 * Used both as the range bar's value text in WeaponCard and in the subtitle under the weapon name.
 */
@Composable
private fun rangeName(range: WeaponRange): String = stringResource(
    when (range) {
        WeaponRange.SHORT -> R.string.weapon_range_short
        WeaponRange.MEDIUM -> R.string.weapon_range_medium
        WeaponRange.LONG -> R.string.weapon_range_long
    },
)

/** Milliseconds formatted as seconds with one decimal ("4.2"). */
private fun seconds(millis: Long): String =
    String.format(Locale.getDefault(), "%.1f", millis / 1000.0)

/** Shots per second with one decimal. */
private fun perSecond(shots: Double): String =
    String.format(Locale.getDefault(), "%.1f", shots)

/**
 * Time to kill against [health], together with the number of hits it takes.
 */
@Composable
fun timeToKill(weapon: Weapon, health: Int): String =
    stringResource(R.string.weapon_ttk_value, seconds(weapon.timeToKillMillis(health)), weapon.hitsToKill(health))

/**
 * Builds a tactical item from its parts: the icon, the little code stamp,
 * the a11y name and the two interactions.
 *
 * - tap:          onTap
 * - press & hold: onHold(true), and onHold(false) once released
 */
@Composable
fun TacticalItem(
    code: String,
    tint: Color,
    description: String,
    onTap: () -> Unit,
    onHold: (Boolean) -> Unit,
    icon: @Composable () -> Unit,
) {
    // pointerInput is keyed on Unit, so its gesture coroutine is never restarted on recomposition;
    // reading the callbacks through these states makes that long-running detector call the latest
    // lambdas instead of the ones captured on first composition.
    val tap by rememberUpdatedState(onTap)
    val hold by rememberUpdatedState(onHold)
    Column(
        modifier = Modifier
            .size(TacticalItemSize)
            .semantics { contentDescription = description }
            .pointerInput(Unit) {
                // onPress runs for every press and tryAwaitRelease suspends until the finger lifts
                // or the gesture is cancelled, so hold(false) is sent after every press, including
                // a plain tap where hold(true) never fired.
                detectTapGestures(
                    onTap = { tap() },
                    onLongPress = { hold(true) },
                    onPress = {
                        tryAwaitRelease()
                        hold(false)
                    },
                )
            },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Icon sits above the code stamp, both centred inside the fixed TacticalItemSize square.
        icon()
        ItemCode(code, tint)
    }
}

/** The small uppercase code stamp under a tactical item's icon. */
@Composable
fun ItemCode(code: String, tint: Color) {
    // The code is uppercased here, so callers can pass resource text in any case; line height
    // equal to the font size keeps the stamp from pushing the icon out of the small square.
    Label(
        text = code.uppercase(),
        color = tint,
        size = 9.sp,
        tracking = 0.sp,
        bold = true,
        lineHeight = 9.sp,
    )
}

/**
 * A weapon as a tactical item, with the weapon's own icon.
 */
@Composable
fun WeaponItem(
    weapon: Weapon,
    inHand: Boolean,
    onTake: () -> Unit,
    onHold: (held: Weapon?) -> Unit,
) {
    // The same tint colours both the icon and the code stamp, so the weapon in hand stands out as
    // a whole.
    val tint = if (inHand) Design.current.accent else Design.current.textSoft
    // The boolean hold signal becomes a weapon or null: pressing and holding the sniper sends
    // SNIPER, and releasing sends null.
    TacticalItem(
        code = stringResource(weaponCodeRes(weapon)),
        tint = tint,
        description = weaponName(weapon),
        onTap = onTake,
        onHold = { held -> onHold(if (held) weapon else null) },
        icon = { Icon(weaponIcon(weapon), null, Modifier.size(28.dp), tint) },
    )
}

/**
 * Readout card for a tactical item: icon, title and description on its own
 * surface with an accent outline.
 */
@Composable
fun TacticalCard(
    tactical: Tactical,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit,
) {
    // Modifier order matters: widthIn comes before background so the surface only spans the capped
    // width, and padding comes after border so content sits inside the outline.
    Column(
        modifier
            .widthIn(max = 320.dp)
            .background(Design.current.surface.copy(alpha = 0.97f), Design.current.tileShape)
            .border(1.dp, Design.current.accent, Design.current.tileShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Icon and title share one row, vertically centred, above the description.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            icon()
            Big(
                stringResource(tactical.title),
                size = 22.sp,
                weight = FontWeight.Bold,
                color = Design.current.text,
            )
        }
        // Both title and text are string resource ids taken from the Tactical value.
        Body(stringResource(tactical.text), color = Design.current.text, size = 14.sp)
    }
}

/**
 * A weapon's stat card. Same surface as [TacticalCard], with bars for
 * damage, fire rate and range, plus clip size, time to kill and a tip.
 */
@Composable
fun WeaponCard(
    weapon: Weapon,
    health: Int,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier
            .widthIn(max = 320.dp)
            .background(Design.current.surface.copy(alpha = 0.97f), Design.current.tileShape)
            .border(1.dp, Design.current.accent, Design.current.tileShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Uses the same icon as WeaponItem, drawn larger and always in the accent colour.
            Icon(
                weaponIcon(weapon),
                null,
                Modifier.size(48.dp),
                Design.current.accent,
            )
            Column {
                Big(
                    weaponName(weapon),
                    size = 22.sp,
                    weight = FontWeight.Bold,
                    color = Design.current.text,
                )
                // Formats fire mode and range with a middle dot, then uppercases the whole string,
                // so translated names are uppercased too.
                Label(
                    "${fireModeName(weapon.mode)} \u00b7 ${rangeName(weapon.range)}".uppercase(),
                    color = Design.current.textSoft,
                    tracking = 1.sp,
                    size = 11.sp,
                )
            }
        }
        // Damage is scaled against 100: damage 35 fills 0.35 of the bar, and StatBar's clamp makes
        // anything above 100 fill it completely.
        StatBar(stringResource(R.string.weapon_damage), weapon.damage.toString(), weapon.damage / 100f)
        // A weapon firing 5 shots per second next to a fastest weapon at 10 gets a half-filled
        // bar; the maximum is recomputed over all entries on each composition.
        StatBar(
            stringResource(R.string.weapon_fire_rate),
            stringResource(R.string.weapon_fire_rate_value, perSecond(weapon.shotsPerSecond())),
            // Normalised against the fastest weapon, so bars compare.
            (weapon.shotsPerSecond() / Weapon.entries.maxOf { it.shotsPerSecond() }).toFloat(),
        )
        // The bar grows with the range's declaration order: with three ranges, SHORT fills 1/3,
        // MEDIUM 2/3 and LONG the whole bar, so reordering WeaponRange changes the bars.
        StatBar(
            stringResource(R.string.weapon_range),
            rangeName(weapon.range),
            (weapon.range.ordinal + 1).toFloat() / WeaponRange.entries.size,
        )
        StatLine(stringResource(R.string.weapon_clip), weapon.clip.toString())
        // Uses the caller's health, so the card's kill time changes with the target's health
        // rather than a fixed value.
        StatLine(stringResource(R.string.weapon_ttk), timeToKill(weapon, health))
        Body(stringResource(weaponTipRes(weapon)), color = Design.current.text, size = 14.sp)
    }
}

/** Width of the label column in stat rows. */
private val StatLabelWidth: Dp = 96.dp

/** One stat as a row: label, a bar filled to [share], then the value. */
@Composable
private fun StatBar(label: String, value: String, share: Float) {
    // The fixed label width keeps bars starting at the same x across rows, and weight(1f) gives
    // the track all space left between label and value.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Label(text = label, modifier = Modifier.width(StatLabelWidth), tracking = 0.5.sp, size = 12.sp, bold = true)
        Box(
            Modifier
                .weight(1f)
                .height(6.dp)
                .background(Design.current.track, Design.current.smallShape),
        ) {
            // The floor of 0.05 keeps a sliver visible: a share of 0.02, zero or a negative share
            // all draw at 5 percent of the track.
            Box(
                Modifier
                    .fillMaxWidth(share.coerceIn(0.05f, 1f))
                    .height(6.dp)
                    .background(Design.current.accent, Design.current.smallShape),
            )
        }
        // A minimum width for the value keeps the tracks of different rows the same length when
        // value strings differ in length.
        Label(
            value,
            Modifier.widthIn(min = 44.dp),
            Design.current.text,
            tracking = 0.sp,
            size = 13.sp,
            bold = true,
        )
    }
}

/** A dossier stat that has no bar to draw (clip count, time-to-kill). */
@Composable
private fun StatLine(label: String, value: String) {
    // Shares StatLabelWidth with StatBar, so plain values start where the bars start in the same
    // card.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Label(text = label, modifier = Modifier.width(StatLabelWidth), tracking = 0.5.sp, size = 12.sp, bold = true)
        Label(value, color = Design.current.text, tracking = 0.sp, size = 13.sp, bold = true)
    }
}

/**
 * Compact two-line readout of a weapon: damage and clip, then fire mode
 * and time to kill against [health].
 */
@Composable
fun WeaponValues(
    weapon: Weapon,
    health: Int,
    color: Color,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The format resource receives damage first and clip second, so its placeholders must
        // follow that order.
        Label(
            stringResource(R.string.weapon_damage_clip, weapon.damage, weapon.clip),
            color = color,
            tracking = 0.sp,
            size = 11.sp,
            bold = true,
        )
        // Unlike timeToKill, this line omits the hit count and appends a fixed " s" unit after the
        // seconds.
        Label(
            "${fireModeName(weapon.mode)} \u00b7 ${stringResource(R.string.weapon_ttk_short)} ${seconds(weapon.timeToKillMillis(health))} s",
            color = color,
            tracking = 0.sp,
            size = 11.sp,
            bold = true,
        )
    }
}

/**
 * All weapons at a glance, one row each: damage per shot, clip size and
 * the time to kill [health].
 */
@Composable
fun WeaponTable(health: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The title takes weight 1 and the header cells use the same TableCell widths as the data
        // rows, so columns line up.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label(
                stringResource(R.string.rules_weapons).uppercase(),
                modifier = Modifier.weight(1f),
                size = 11.sp,
            )
            TableCell(stringResource(R.string.weapon_damage_short))
            TableCell(stringResource(R.string.weapon_clip_short))
            TableCell(stringResource(R.string.weapon_ttk_short), wide = true)
        }
        // Rows follow the declaration order of Weapon.entries.
        for (weapon in Weapon.entries) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    weaponIcon(weapon),
                    null,
                    Modifier
                        .padding(end = 6.dp)
                        .size(18.dp),
                    Design.current.textSoft,
                )
                // The name takes the leftover width and is cut to one line so long names cannot
                // push the number columns out of line.
                Body(
                    weaponName(weapon),
                    Modifier.weight(1f),
                    color = Design.current.text,
                    size = 13.sp,
                    maxLines = 1,
                )
                TableCell(weapon.damage.toString(), number = true)
                TableCell(weapon.clip.toString(), number = true)
                // The kill-time column is the wide one, 52 dp, matching its header cell.
                TableCell(seconds(weapon.timeToKillMillis(health)) + " s", number = true, wide = true)
            }
        }
    }
}

@Composable
private fun TableCell(text: String, number: Boolean = false, wide: Boolean = false) {
    // Cells are right-aligned so numbers line up on their last digit; number cells use the main
    // text colour at 13 sp, header cells the muted colour at 11 sp.
    Label(
        text,
        modifier = Modifier.width(if (wide) 52.dp else 44.dp),
        color = if (number) Design.current.text else Design.current.textMuted,
        tracking = 0.sp,
        size = if (number) 13.sp else 11.sp,
        align = TextAlign.End,
        bold = true,
    )
}

/** Size of every tactical item, in on-screen dp. */
val TacticalItemSize: Dp = 52.dp

/** How long the streak-loot popup stays on screen. */
private const val STREAK_MILLIS = 3_500L

/**
 * Kill-streak popup: the streak title and the names of the unlocked loot,
 * hidden again once [STREAK_MILLIS] have passed since the drop.
 */
@Composable
fun StreakLootOverlay(game: GameUiState, modifier: Modifier = Modifier) {
    // Without pending streak loot nothing is composed.
    val shown = game.streakLoot ?: return
    // Keyed on the drop time: every streak pops up exactly once, no matter
    // how often the game state is observed in between.
    var visible by remember(shown.atMillis) {
        // Initial visibility comes from wall-clock age: a drop 1000 ms old starts visible, but one
        // older than 3500 ms, such as after the screen is recreated, starts hidden.
        mutableStateOf(System.currentTimeMillis() - shown.atMillis < STREAK_MILLIS)
    }
    // Waits only for the remaining time: at 1000 ms of age it waits 2500 ms; at 5000 ms the result
    // of -1500 is raised to 0 and the popup hides at once. A new drop with another atMillis resets
    // both the state and this effect.
    LaunchedEffect(shown.atMillis) {
        delay((STREAK_MILLIS - (System.currentTimeMillis() - shown.atMillis)).coerceAtLeast(0))
        visible = false
    }
    // The state and effect are declared before this return, so they stay in the composition and
    // keep counting while the popup is hidden.
    if (!visible) return
    Column(
        modifier
            .widthIn(max = 320.dp)
            .background(Design.current.surface.copy(alpha = 0.97f), Design.current.tileShape)
            .border(2.dp, Design.current.accent, Design.current.tileShape)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The title is formatted with the streak's kill count, then uppercased.
        Big(
            stringResource(R.string.streak_title, shown.kills).uppercase(),
            size = 24.sp,
            weight = FontWeight.Bold,
            color = Design.current.accent,
            align = TextAlign.Center,
        )
        Label(
            stringResource(R.string.streak_unlocked).uppercase(),
            color = Design.current.text,
            tracking = 2.sp,
            size = 13.sp,
        )
        // Each loot entry is named through lootName together with the streak's weapon, and the
        // names are joined with a middle dot on one centred line.
        Body(
            shown.loot.map { stringResource(lootName(it, shown.weapon)) }.joinToString(" \u00b7 "),
            color = Design.current.textSoft,
            size = 15.sp,
            align = TextAlign.Center,
        )
    }
}
