/*
 * Renders the remote-admin UI: a panel that shows the current admin code as a QR image and as
 * grouped digits, with controls to issue a new code and remove admins, plus a button that opens a
 * dialog for claiming admin rights by typing the six-digit code or scanning a QR. Both composables
 * only read GameUiState and forward user actions to GameViewModel. Their only local state is the
 * dialog's open flag and the typed code. The QR payload is the code prefixed with
 * "FENVIZO:ADMIN:".
 */
package de.fenvizo.ui

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import de.fenvizo.R
import de.fenvizo.game.GameUiState
import de.fenvizo.ui.theme.Design
import de.fenvizo.ui.theme.GameColors

/**
 * Edge length in pixels of the square bitmap requested from the encoder; the image is then drawn
 * at 132dp.
 */
private const val QR_PIXELS = 512

/** Admin code, QR and admin list — only shown when an admin code exists. */
@Composable
fun RemoteControlPanel(game: GameUiState, viewModel: GameViewModel) {
    // With no admin code, the function returns before emitting anything, so the whole panel
    // disappears and the rest can treat the code as non-null.
    val code = game.adminCode ?: return
    Tile {
        Label(stringResource(R.string.remote_title).uppercase(), color = Design.current.accent)
        Body(
            stringResource(R.string.remote_hint),
            color = Design.current.textMuted,
            size = 14.sp
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Keying remember on the code re-encodes the QR only when the code changes, not on
            // every recomposition.
            val bitmap = remember(code) { qrBitmap("FENVIZO:ADMIN:$code") }
            // The white background with padding keeps a light margin around the dark modules
            // regardless of the theme's surface colour.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = stringResource(R.string.remote_qr),
                modifier = Modifier
                    .size(132.dp)
                    .background(Color.White)
                    .padding(8.dp)
            )
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Groups the digits for reading aloud, e.g. "123456" becomes ["123", "456"] and is
                // shown as "123 456".
                Big(code.chunked(3).joinToString(" "), 38.sp, spacing = 3.sp)
                GhostButton(
                    stringResource(R.string.remote_new_code).uppercase(),
                    onClick = viewModel::newAdminCode,
                    compact = true
                )
            }
        }

        // Only players flagged as admin are listed, and the heading is skipped when there are
        // none.
        val admins = game.players.filter { it.admin }
        if (admins.isNotEmpty()) {
            Label(stringResource(R.string.remote_admins).uppercase())
            admins.forEach { admin ->
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Body(admin.name, Modifier.weight(1f), size = 16.sp)
                    TextButton(onClick = { viewModel.removeAdmin(admin) }) { Text("✕") }
                }
            }
        }
    }
}

/** The claim flow: enter the shown code manually, or scan the QR. */
@Composable
fun RemoteControlButton(game: GameUiState, viewModel: GameViewModel) {
    // rememberSaveable keeps the dialog open across configuration changes such as rotation.
    var open by rememberSaveable { mutableStateOf(false) }
    GhostButton(stringResource(R.string.remote_control).uppercase(), onClick = { open = true })
    if (!open) return
    // An admin never sees the dialog: the flag is cleared during composition, which also closes an
    // open dialog once a claim succeeds and isAdmin turns true.
    if (game.isAdmin) {
        open = false
        return
    }

    var code by rememberSaveable { mutableStateOf("") }
    // A cancelled scan yields null contents, so only actual scanned text reaches onScanned.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let(viewModel::onScanned)
    }
    // Resolved here because stringResource is composable and cannot be called inside the onClick
    // lambda below.
    val prompt = stringResource(R.string.remote_scan_prompt)

    // Confirm is enabled only at exactly six digits; both an outside tap and Cancel just clear the
    // open flag.
    AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = {
            TextButton(
                onClick = { viewModel.claimAdmin(code) },
                enabled = code.length == 6
            ) { Text(stringResource(R.string.remote_confirm)) }
        },
        dismissButton = {
            TextButton(onClick = { open = false }) { Text(stringResource(R.string.cancel)) }
        },
        title = { Text(stringResource(R.string.remote_control)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Body(
                    stringResource(R.string.remote_enter_hint),
                    color = Design.current.textSoft,
                    size = 15.sp
                )
                // Non-digits are dropped and input is capped at six, e.g. pasting "12-34 567"
                // leaves "123456"; the NumberPassword keyboard masks the entry.
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(6) },
                    label = { Text(stringResource(R.string.remote_code)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true
                )
                // adminClaim is a nullable Boolean, so the error shows only after a claim
                // explicitly failed, not while it is null.
                if (game.adminClaim == false) {
                    Body(
                        stringResource(R.string.remote_wrong),
                        color = GameColors.hit,
                        size = 14.sp
                    )
                }
                // The scanner accepts QR codes only, stays silent and follows device rotation.
                GhostButton(
                    stringResource(R.string.remote_scan).uppercase(),
                    onClick = {
                        scanner.launch(
                            ScanOptions()
                                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                                .setPrompt(prompt)
                                .setBeepEnabled(false)
                                .setOrientationLocked(false)
                        )
                    },
                    compact = true
                )
            }
        },
        containerColor = Design.current.surface
    )
}

/**
 * Produces a QR_PIXELS by QR_PIXELS bitmap; any encoding exception propagates to the caller.
 */
private fun qrBitmap(text: String): Bitmap =
    BarcodeEncoder().encodeBitmap(text, BarcodeFormat.QR_CODE, QR_PIXELS, QR_PIXELS)
