/*
 * Shows a scrolling diagnostics list of the linked blaster, its identity and telemetry, its
 * battery, the player ids, the game session, the app build and the recorded hits. Values come from
 * the gun and game view models' state flows, collected with the lifecycle, and each row is built
 * by Value. Value switches between a one-line and a two-line layout by length. Weapon controls and
 * the forget button appear only while a blaster is linked. Anything not yet known is shown as a
 * dash.
 */
package de.fenvizo.ui

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.fenvizo.R
import de.fenvizo.gun.GunState
import de.fenvizo.gun.HitRecord
import de.fenvizo.gun.LinkType
import de.fenvizo.gun.kind
import de.fenvizo.protocol.BatteryLevel
import de.fenvizo.protocol.DefaultGunConfig
import de.fenvizo.protocol.FenviZoWeapons
import de.fenvizo.protocol.GunModel
import de.fenvizo.protocol.IrPayload
import de.fenvizo.protocol.TriggerMode
import de.fenvizo.shared.Phase
import de.fenvizo.shared.Weapon
import de.fenvizo.ui.theme.Design
import de.fenvizo.ui.theme.GameColors

/**
 * Values longer than this many characters get their own line under the name. A 12-character value
 * still shares the row, and a 13-character one moves below it.
 */
private const val LONG_VALUE = 12

/** Diagnostics screen showing raw blaster, telemetry and game state. */
@Composable
fun DebugScreen(
    onClose: () -> Unit,
    gunViewModel: GunViewModel = hiltViewModel(),
    gameViewModel: GameViewModel = hiltViewModel(),
) {
    // Back closes the screen, the same as the icon in the header.
    BackHandler(onBack = onClose)
    val gun by gunViewModel.gun.collectAsStateWithLifecycle()
    val game by gameViewModel.state.collectAsStateWithLifecycle()
    val telemetry = gun.telemetry
    val identity = gun.identity
    // Placeholder for values the blaster or game has not reported yet.
    val notAvailable = "–"

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 22.dp),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(Modifier.fillMaxWidth().heightIn(min = TouchTarget), verticalAlignment = Alignment.CenterVertically) {
                IconAction(
                    R.drawable.ic_back,
                    R.string.back,
                    onClose,
                )
                Label(
                    text = stringResource(R.string.debug_title).uppercase(),
                    modifier = Modifier.weight(1f),
                    color = Design.current.accent,
                )
            }
        }

        item(content = debugAppSection)

        item {
            Section(stringResource(R.string.debug_blaster)) {
                Value(stringResource(R.string.debug_link), gun.link.name)
                Value(stringResource(R.string.debug_status), gun.status.name)
                Value(stringResource(R.string.debug_ble_name), gun.gunName ?: notAvailable)
                Value(
                    stringResource(R.string.debug_ble_address),
                    if (gun.link == LinkType.REAL) (gunViewModel.gunAddress ?: notAvailable) else notAvailable,
                )
                Value(stringResource(R.string.debug_model), identity?.model?.toString() ?: notAvailable)
                Value(stringResource(R.string.debug_hardware_id), identity?.hardwareId?.toString() ?: notAvailable)
                Value(stringResource(R.string.debug_firmware), identity?.firmwareVersion?.toString() ?: notAvailable)
                Value(stringResource(R.string.debug_bootloader), identity?.bootloaderVersion?.toString() ?: notAvailable)
                Value(
                    stringResource(R.string.debug_config_crc),
                    identity?.let { "%08X".format(it.configCrc) } ?: notAvailable,
                )
                gun.error?.let { Value(stringResource(R.string.debug_error), it) }
            }
        }

        // Weapon controls are hidden while a joined game is running.
        if (gun.link != LinkType.NONE && (!game.joined || game.phase != Phase.RUNNING)) {
            // Also left out when no blaster is linked. Outside a joined game they show whatever
            // the phase.
            item { Weapons(gun, gunViewModel) }
        }

        item {
            Section(stringResource(R.string.debug_battery)) {
                Value(
                    stringResource(R.string.debug_voltage),
                    telemetry?.let { "${it.batteryMillivolts} mV" } ?: notAvailable,
                )
                Value(
                    stringResource(R.string.debug_charge_raw),
                    telemetry?.let { "${BatteryLevel.percent(identity?.model ?: GunModel.Unknown(0), it.batteryMillivolts)} %" } ?: notAvailable,
                )
                Value(
                    stringResource(R.string.debug_charge_shown),
                    gun.battery?.let { "${it.percent} % · ${it.level}" } ?: notAvailable,
                )
            }
        }

        item {
            Section(stringResource(R.string.debug_telemetry)) {
                Value(stringResource(R.string.debug_ammo), telemetry?.ammo?.toString() ?: notAvailable)
                Value(stringResource(R.string.debug_blocked), gun.blocked.toString())
                Value(
                    stringResource(R.string.debug_packet),
                    telemetry?.let { "${it.packetCounter} / ${it.commandCounter}" } ?: notAvailable,
                )
                Value(
                    stringResource(R.string.debug_buttons),
                    telemetry?.let { "0x%02X".format(it.buttons) } ?: notAvailable,
                )
                Value(
                    stringResource(R.string.debug_bytes),
                    telemetry?.let { "%02X %02X %02X".format(it.byte15, it.byte16, it.byte17) } ?: notAvailable,
                )
            }
        }

        item {
            Section(stringResource(R.string.debug_player_id)) {
                // The id the app set, the id the blaster reports, and the id the game assigned.
                // They are shown side by side so a mismatch is easy to spot.
                Value(stringResource(R.string.debug_player_id_set), gun.playerId.toString())
                Value(stringResource(R.string.debug_player_id_gun), telemetry?.gunId?.toString() ?: notAvailable)
                Value(stringResource(R.string.debug_player_id_game), game.gunId?.value?.toString() ?: notAvailable)
            }
        }

        item {
            Section(stringResource(R.string.debug_game)) {
                Value(stringResource(R.string.debug_profile_id), gunViewModel.profileId ?: notAvailable)
                Value(stringResource(R.string.debug_server), game.serverHost ?: notAvailable)
                // Phase and connection are meaningful only once a game is joined; before that they
                // show a dash.
                Value(stringResource(R.string.debug_phase), if (game.joined) game.phase.name else notAvailable)
                Value(stringResource(R.string.debug_connection), if (game.joined) game.status.name else notAvailable)
                // Prints both host flags as "true / false" style, isHost first.
                Value(stringResource(R.string.debug_host), "${game.isHost} / ${game.hosting}")
                Value(
                    stringResource(R.string.debug_clock_offset),
                    if (game.joined) "${game.serverOffsetMillis} ms" else notAvailable,
                )
            }
        }

        item { Spacer(Modifier.height(8.dp)) }

        item(content = hitsHeader)

        if (gun.hits.isEmpty()) {
            item(content = noHitsText)
        }

        // Keying by hit id lets rows keep their identity as new hits are added.
        items(gun.hits, key = { it.id }) { hit -> HitRow(hit) }

        if (gun.link != LinkType.NONE) {
            item {
                GhostButton(
                    stringResource(R.string.debug_forget_gun),
                    remember(gunViewModel) { gunViewModel::changeGun },
                    color = GameColors.warning,
                )
            }
        }
    }
}

@Composable
private fun Weapons(gun: GunState, viewModel: GunViewModel) {
    val notAvailable = "–"
    // byId returns null for an id with no app weapon; the row then falls back to the factory text
    // with the raw weapon type.
    val weapon = Weapon.byId(gun.weaponType)
    Section(stringResource(R.string.debug_weapons)) {
        Value(
            stringResource(R.string.debug_weapon_selected),
            if (weapon != null) "${weaponName(weapon)} (${weapon.id})"
            else stringResource(R.string.debug_weapon_factory, gun.weaponType),
        )
        // How the selected preset fires: the factory slots and FenviZo's weapons as written to the blaster.
        val preset = (DefaultGunConfig.weapons + FenviZoWeapons.rifleWeapons + FenviZoWeapons.pistolWeapons).firstOrNull { it.id == gun.weaponType }
        // Branch order matters: the link state is checked before the id, and any id at or above
        // the first grenade id counts as a grenade before its trigger mode is looked at. An id
        // found in no preset list shows as "other".
        Value(stringResource(R.string.weapon_state), stringResource(when {
            gun.link == LinkType.NONE -> R.string.weapon_none
            gun.link == LinkType.SIMULATED -> R.string.weapon_sim
            gun.weaponType >= IrPayload.FIRST_GRENADE_WEAPON_ID -> R.string.weapon_grenade
            else -> when (preset?.triggerMode) {
                TriggerMode.Single -> R.string.weapon_single
                TriggerMode.FullAuto -> R.string.weapon_auto
                TriggerMode.Plasma -> R.string.weapon_plasma
                is TriggerMode.Burst -> R.string.weapon_burst
                null -> R.string.weapon_other
            }
        }))
        // The weapon as the blaster reports it in telemetry byte 16, for comparison with the
        // selected one above.
        Value(stringResource(R.string.debug_weapon_reported), gun.telemetry?.byte16?.toString() ?: notAvailable)
        val write = gun.configWrite
        Value(
            stringResource(R.string.debug_weapon_write),
            when {
                gun.writingConfig -> stringResource(R.string.debug_weapon_writing)
                // Progress reads written/total, then the CRC before and after the write, e.g. "3/5
                // · 0000ABCD → –" while the new CRC is still unknown. A write still in progress
                // shows the writing text instead.
                write != null -> "${write.written}/${write.total} · " +
                    "${write.crcBefore?.let { "%08X".format(it) } ?: notAvailable} → " +
                    (write.crcAfter?.let { "%08X".format(it) } ?: notAvailable)
                else -> notAvailable
            },
        )
        // One button per weapon the blaster's model supports.
        gun.identity?.model?.kind()?.let { kind ->
            Weapon.of(kind).forEach { candidate ->
                GhostButton(
                    text = weaponName(candidate),
                    onClick = remember(viewModel, candidate) { { viewModel.selectWeapon(candidate.id) } },
                )
            }
        }
        // Rewrites the weapon table to the blaster whatever its current state; the method
        // reference is remembered like the others.
        GhostButton(
            stringResource(R.string.debug_weapons_rewrite),
            remember(viewModel) { viewModel::rewriteWeapons },
        )
    }
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    // Every section is a tile with an upper-case accent title above its rows.
    Tile {
        Label(title.uppercase(), color = Design.current.accent)
        content()
    }
}

@Composable
private fun Value(name: String, value: String) {
    // See LONG_VALUE: short values are right-aligned beside the name, and the name gets the larger
    // weight of 1.25 to 1. Long values are right-aligned on a full-width line below.
    if (value.length > LONG_VALUE) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Body(name, color = Design.current.textMuted, size = 14.sp)
            Body(
                value,
                modifier = Modifier.fillMaxWidth(),
                color = Design.current.text,
                size = 14.sp,
                align = TextAlign.End,
            )
        }
    } else {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Body(name, modifier = Modifier.weight(1.25f), color = Design.current.textMuted, size = 14.sp)
            Body(
                value,
                modifier = Modifier.weight(1f),
                color = Design.current.text,
                size = 14.sp,
                align = TextAlign.End,
            )
        }
    }
}

@Composable
private fun HitRow(hit: HitRecord) {
    Tile(border = GameColors.hitLine) {
        Column {
            // Shooter id 0 means the hit carried no assigned shooter, so a separate text is used
            // instead of the number.
            val shooter = if (hit.shooterId == 0) {
                stringResource(R.string.hit_by_unassigned)
            } else {
                stringResource(R.string.hit_by, hit.shooterId)
            }
            Body(shooter, color = GameColors.hitSoft)
            Label(
                stringResource(R.string.hit_details, hit.weaponId, Integer.toBinaryString(hit.sensors).padStart(4, '0')),
                tracking = 1.sp,
            )
        }
    }
}

// App version, Android release and device model shown in the debug list.
internal val debugAppSection: @Composable LazyItemScope.() -> Unit = { Section(stringResource(R.string.debug_app)) {
    // The version is a fixed string; the Android release and API level come from Build at run
    // time.
    Value(stringResource(R.string.debug_version), "1.5.0")
    Value(stringResource(R.string.debug_android), Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")")
    Value(stringResource(R.string.debug_device), Build.MANUFACTURER + " " + Build.MODEL)
} }

/**
 * Extra top padding sets the hit list apart from the sections above.
 */
internal val hitsHeader: @Composable LazyItemScope.() -> Unit = { Label(stringResource(R.string.hits).uppercase(), Modifier.padding(top = 8.dp)) }

/**
 * Shown in place of the hit rows while the list is empty.
 */
internal val noHitsText: @Composable LazyItemScope.() -> Unit = { Body(stringResource(R.string.no_hits), color = Design.current.textMuted) }
