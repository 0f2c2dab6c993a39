/*
 * Draws a round avatar of the given size: the player's own picture when it decodes, otherwise a
 * bundled avatar drawable picked by number.
 */
package de.fenvizo.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import de.fenvizo.R
import de.fenvizo.shared.isAvatar

/** The player's own picture; else bundled avatar [avatar] (`avatar_001`…`avatar_060`, whose ids run in a row). */
@Composable
fun AvatarImage(avatar: Int, size: Dp, modifier: Modifier = Modifier, picture: ByteArray? = null) {
    // Decoding reruns only when the picture array changes; bytes that do not decode give null, so
    // the bundled avatar is shown instead.
    val bitmap = remember(picture) { picture?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }
    val shape = modifier.size(size).clip(CircleShape)
    // Offset from avatar_001: avatar 5 gives avatar_001 + 4, and a number isAvatar rejects gives
    // avatar_001.
    if (bitmap != null) Image(bitmap, null, shape, contentScale = ContentScale.Crop)
    else Image(painterResource(R.drawable.avatar_001 + (if (isAvatar(avatar)) avatar - 1 else 0)), null, shape)
}
