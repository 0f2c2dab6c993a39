package de.fenvizo.ui.theme

import androidx.compose.ui.graphics.Color

/** Colours with a game meaning; the same in every design. */
object GameColors {
    val hit = Color(0xFFFF3B3B)
    val hitSoft = Color(0xFFFF8A80)
    val hitLine = Color(0x80FF3B3B)
    val ok = Color(0xFF3DDC84)
    val warning = Color(0xFFFFB020)
    val healthFull = Color(0xFF4CD964)

    /** Team colours, indexed by TeamId.value: red, blue, green, yellow, purple, orange. */
    val teams = listOf(
        Color(0xFFE53935), Color(0xFF1E88E5), Color(0xFF43A047),
        Color(0xFFFDD835), Color(0xFF8E24AA), Color(0xFFFB8C00),
    )

    /** Full colour above half of [max], warning above a quarter, hit colour below. */
    fun healthColor(health: Int, max: Int): Color {
        val fraction = if (max > 0) health.toFloat() / max else 0f
        return when {
            fraction > 0.5f -> healthFull
            fraction > 0.25f -> warning
            else -> hit
        }
    }
}
