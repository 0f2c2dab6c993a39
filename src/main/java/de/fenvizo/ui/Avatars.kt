/*
 * Lets a player choose the picture others see for them: one of the bundled avatars, an image
 * picked through the system's content chooser, or a camera preview shot. Each source feeds a
 * result launcher whose callback hands the picture to the view model and closes the dialog. Own
 * images and selfies pass through avatarPicture, which squares, shrinks and encodes them before
 * they are stored. A source that yields nothing usable leaves the dialog open and shows a message
 * under the buttons; a cancelled chooser or camera just returns to the dialog.
 */
package de.fenvizo.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.fenvizo.R
import de.fenvizo.shared.AVATAR_COUNT
import de.fenvizo.shared.AvatarPictures
import de.fenvizo.ui.theme.Design
import de.fenvizo.ui.theme.GameColors
import java.io.ByteArrayOutputStream

/**
 * Both labels are top-level values, so each recomposition passes the same lambda instance to the
 * dialog.
 */
internal val avatarCloseButtonLabel: @Composable RowScope.() -> Unit = { Label(stringResource(R.string.avatar_close).uppercase(), color = Design.current.textSoft) }
internal val avatarPickLabel: @Composable () -> Unit = { Label(stringResource(R.string.avatar_pick).uppercase(), color = Design.current.accent) }

/**
 * Picks a bundled avatar (which drops an own picture), an own picture from the system's chooser
 * or a selfie from the camera; a picture that can't be had is said in the dialog.
 */
@Composable
internal fun AvatarPicker(viewModel: GameViewModel, onClose: () -> Unit) {
    val context = LocalContext.current
    // Holds the string resource of the last failure, or null while nothing has failed; it is shown
    // in red under the two buttons.
    var failed by remember { mutableStateOf<Int?>(null) }
    val own = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Both a failure to open or decode and a thrown exception end up as a null bitmap, so they
        // show the same message.
        val bitmap = runCatching { context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) }.getOrNull()
        if (bitmap == null) failed = R.string.avatar_picture_failed else { viewModel.setPicture(avatarPicture(bitmap)); onClose() }
    }
    // A null bitmap means the camera was left without a shot, which closes nothing and shows no
    // message.
    val selfie = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) { viewModel.setPicture(avatarPicture(bitmap)); onClose() }
    }
    // Asking for the camera permission comes first; only a grant launches the preview, and a
    // denial or a missing camera app both show the selfie message.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        try { if (granted) selfie.launch(null) else failed = R.string.avatar_selfie_failed } catch (_: ActivityNotFoundException) { failed = R.string.avatar_selfie_failed }
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose, content = avatarCloseButtonLabel) },
        title = avatarPickLabel,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    GhostButton(stringResource(R.string.avatar_own), {
                        // The launch itself throws when no app can serve the content chooser,
                        // which is caught here and shown as a message.
                        try { own.launch("image/*") } catch (_: ActivityNotFoundException) { failed = R.string.avatar_picture_failed }
                    }, Modifier.weight(1f), compact = true)
                    GhostButton(stringResource(R.string.avatar_selfie), { camera.launch(Manifest.permission.CAMERA) }, Modifier.weight(1f), compact = true)
                }
                failed?.let { Body(stringResource(it), color = GameColors.hit) }
                // The grid scrolls on its own, so the buttons and any message stay in view however
                // many avatars there are.
                FlowRow(Modifier.verticalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    (1..AVATAR_COUNT).forEach { avatar ->
                        AvatarImage(avatar, 40.dp, Modifier.clickable { viewModel.setAvatar(avatar); viewModel.setPicture(null); onClose() })
                    }
                }
            }
        },
        containerColor = Design.current.surface,
    )
}

/** A picture as players are shown it: cut square to [AvatarPictures.SIZE] pixels, as WebP. */
@Suppress("DEPRECATION")
private fun avatarPicture(bitmap: Bitmap): ByteArray = ByteArrayOutputStream().also {
    ThumbnailUtils.extractThumbnail(bitmap, AvatarPictures.SIZE, AvatarPictures.SIZE).compress(Bitmap.CompressFormat.WEBP, 80, it)
}.toByteArray()
