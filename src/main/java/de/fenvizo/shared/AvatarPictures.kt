package de.fenvizo.shared

/**
 * The rules an uploaded avatar picture must meet: WebP only, and within the size bounds.
 */
object AvatarPictures {
  /** Edge length of a picture, in pixels. */
  const val SIZE = 128

  /** The largest picture accepted, in bytes. */
  const val MAX_BYTES = 24 * 1024

  /** The smallest picture accepted, in bytes. */
  private const val MIN_BYTES = 16

  /** Offset of the `WEBP` tag inside the RIFF header. */
  private const val WEBP_AT = 8

  /**
   * The size check runs first, so at least 16 bytes exist before both four-byte tags at offsets 0
   * and 8 are read.
   */
  fun isValid(bytes: ByteArray): Boolean =
    bytes.size in MIN_BYTES..MAX_BYTES &&
      bytes.decodeToString(0, 4) == "RIFF" && bytes.decodeToString(WEBP_AT, WEBP_AT + 4) == "WEBP"
}
