package de.fenvizo.ui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.fenvizo.R
import de.fenvizo.gun.FoundGun
import de.fenvizo.gun.GunStatus
import de.fenvizo.gun.LinkType
import de.fenvizo.protocol.GunModel
import de.fenvizo.ui.theme.Design
import de.fenvizo.ui.theme.GameColors

/** The permissions a BLE scan and connection need on this Android version. */
private val BLUETOOTH_PERMISSIONS =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

private fun GunStatus.text(): Int = when (this) {
    GunStatus.IDLE -> R.string.status_idle
    GunStatus.CONNECTING -> R.string.status_connecting
    GunStatus.INITIALIZING -> R.string.status_initializing
    GunStatus.READY -> R.string.status_ready
    GunStatus.NOT_CONFIRMED -> R.string.status_not_confirmed
    GunStatus.RECONNECTING -> R.string.status_reconnecting
    GunStatus.FAILED -> R.string.status_failed
}

/**
 * The blaster picker: the linked blaster with its name, a scan for blasters nearby, the
 * simulated blaster and the hint on running in the background.
 */
@Composable
fun GunPickerScreen(onClose: () -> Unit, viewModel: GunViewModel = hiltViewModel()) {
    BackHandler(onBack = onClose)
    val context = LocalContext.current
    val gun by viewModel.gun.collectAsStateWithLifecycle()
    val scan by viewModel.scan.collectAsStateWithLifecycle()
    val names by viewModel.names.collectAsStateWithLifecycle()
    val hintDone by viewModel.backgroundHintDone.collectAsStateWithLifecycle()
    var granted by remember {
        mutableStateOf(BLUETOOTH_PERMISSIONS.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED })
    }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        granted = result.values.all { it }
    }
    LaunchedEffect(granted) {
        if (granted) {
            viewModel.onPermissionsGranted()
            if (gun.link == LinkType.NONE) viewModel.startScan()
        }
    }
    // A scan still running when the picker closes is stopped with it.
    DisposableEffect(viewModel) { onDispose { viewModel.stopScan() } }
    var renaming by remember { mutableStateOf<String?>(null) }
    val bluetoothOff = stringResource(R.string.bluetooth_off)

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(Modifier.fillMaxWidth().heightIn(min = TouchTarget), verticalAlignment = Alignment.CenterVertically) {
                IconAction(R.drawable.ic_back, R.string.back, onClose)
                Label(stringResource(R.string.pick_gun_title).uppercase(), Modifier.weight(1f), color = Design.current.accent)
            }
        }

        if (gun.link != LinkType.NONE) item {
            val address = gun.address
            Tile {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Label(stringResource(R.string.blaster_current).uppercase(), Modifier.weight(1f))
                    IconAction(R.drawable.ic_pistol, R.string.blaster_find_hint, viewModel::findBlaster)
                }
                Body(names.blasterName(address) ?: gun.gunName ?: "", color = Design.current.text)
                if (gun.identity?.model is GunModel.Unknown) Body(stringResource(R.string.unknown_model), color = GameColors.warning)
                Body(stringResource(gun.status.text()), color = if (gun.status == GunStatus.FAILED) GameColors.warning else Design.current.textSoft)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Body(stringResource(R.string.battery_title))
                    BatteryIndicator(gun.battery)
                    gun.telemetry?.let { Body("${stringResource(R.string.battery_voltage)} ${it.batteryMillivolts} mV", color = Design.current.textMuted) }
                }
                gun.error?.let { Body(it, color = Design.current.textMuted) }
                if (address != null) GhostButton(stringResource(R.string.blaster_rename), { renaming = address })
                GhostButton(stringResource(R.string.disconnect_gun), viewModel::changeGun, color = GameColors.warning)
            }
        }

        if (gun.link == LinkType.NONE) item {
            Tile {
                Body(stringResource(R.string.blaster_not_connected), color = Design.current.text)
                viewModel.currentGun?.let { Body("${stringResource(R.string.blaster_last)}: ${names.blasterName(it.address) ?: it.name}") }
            }
        }

        if (gun.link == LinkType.SIMULATED) item {
            Tile {
                Label(stringResource(R.string.simulation).uppercase())
                GhostButton(stringResource(R.string.sim_trigger), viewModel::simulatePullTrigger)
                GhostButton(stringResource(R.string.sim_reload_button), viewModel::simulateReloadButton)
                GhostButton(stringResource(R.string.sim_opponent_shot), viewModel::simulateOpponentShot)
            }
        }

        if (gun.link != LinkType.NONE && !hintDone) item {
            Tile {
                Label(stringResource(R.string.background_title).uppercase())
                Body(stringResource(R.string.background_battery_explanation))
                GhostButton(stringResource(R.string.background_battery_allow), {
                    context.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.packageName)))
                })
                GhostButton(stringResource(R.string.background_open_settings), {
                    context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName)))
                })
                when (Build.MANUFACTURER.lowercase()) {
                    "samsung" -> Body(stringResource(R.string.background_samsung), color = Design.current.textMuted)
                    "xiaomi" -> Body(stringResource(R.string.background_xiaomi), color = Design.current.textMuted)
                }
                AccentButton(stringResource(R.string.background_done), viewModel::confirmBackgroundHint, compact = true)
            }
        }

        item {
            Tile {
                Label(stringResource(R.string.connect_blaster_title).uppercase())
                Body(stringResource(R.string.compatibility_note), color = Design.current.textMuted)
                if (!granted) {
                    Body(stringResource(R.string.permission_explanation))
                    AccentButton(stringResource(R.string.permission_grant), { ask.launch(BLUETOOTH_PERMISSIONS) })
                } else {
                    Body(stringResource(if (scan.scanning) R.string.scanning else R.string.connect_blaster_hint))
                    if (!scan.scanning) Body(stringResource(R.string.scan_stopped), color = Design.current.textMuted)
                    scan.error?.let { Body(it, color = GameColors.warning) }
                    if (scan.error == bluetoothOff) {
                        GhostButton(stringResource(R.string.bluetooth_enable), {
                            context.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                        })
                    }
                    if (!scan.scanning) GhostButton(stringResource(R.string.scan_again), viewModel::startScan)
                }
            }
        }

        items(scan.guns, key = { it.address }) { found -> FoundGunRow(found, names.blasterName(found.address), viewModel::connect) }

        item { GhostButton(stringResource(R.string.use_simulated_gun), viewModel::connectSimulated) }

        item { GhostButton(stringResource(R.string.pick_without_blaster), onClose) }
    }

    renaming?.let { address ->
        var name by remember(address) { mutableStateOf(names.blasterName(address) ?: gun.gunName.orEmpty()) }
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text(stringResource(R.string.blaster_rename_title)) },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(stringResource(R.string.blaster_name)) },
                    supportingText = { Text(stringResource(R.string.blaster_rename_hint)) },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton({ viewModel.nameBlaster(address, name); renaming = null }) {
                    Text(stringResource(R.string.blaster_save))
                }
            },
        )
    }
}

@Composable
private fun FoundGunRow(found: FoundGun, nickname: String?, onConnect: (FoundGun) -> Unit) {
    Tile {
        Body(nickname ?: found.name, color = Design.current.text)
        if (nickname != null) Body(found.name, color = Design.current.textMuted)
        Body("${stringResource(R.string.signal_strength)} ${found.rssi} dBm", color = Design.current.textMuted)
        AccentButton(stringResource(R.string.connect), { onConnect(found) }, compact = true)
    }
}
