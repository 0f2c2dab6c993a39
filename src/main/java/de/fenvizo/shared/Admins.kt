/*
 * Pairs a random six-digit admin code, made anew for each default instance, with player profile
 * ids.
 */
package de.fenvizo.shared

import java.security.SecureRandom
import kotlinx.serialization.Serializable

@Serializable
data class Admins(
    val code: String = newAdminCode(),
    val players: Set<ProfileId> = emptySet(),
)

const val ADMIN_CODE_LENGTH = 6

/**
 * Digits are drawn independently, so leading zeros stay, e.g. "007341".
 */
fun newAdminCode(random: SecureRandom = SecureRandom()): String =
    (0 until ADMIN_CODE_LENGTH).joinToString("") { random.nextInt(10).toString() }
