package de.fenvizo.server

import de.fenvizo.shared.AvatarPictures
import kotlin.io.encoding.Base64

private fun ByteArray.toBase64(): String = Base64.encode(this)

/**
 * Decodes a stored base64 avatar picture, null when it is oversized, corrupt or not a valid
 * picture.
 */
private fun decodePicture(encoded: String): ByteArray? {
    // Refuse oversized text before decoding.
    if (encoded.length > 32768 + 4) return null
    // Malformed base64 makes decode throw; that is turned into null rather than passed up.
    val bytes = runCatching { Base64.decode(encoded) }.getOrNull() ?: return null
    return bytes.takeIf { AvatarPictures.isValid(it) }
}
