package de.fenvizo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.fenvizo.R
import de.fenvizo.game.GameUiState
import de.fenvizo.shared.ItemOutcome
import de.fenvizo.shared.PoiCode
import de.fenvizo.ui.theme.Design
import de.fenvizo.ui.theme.GameColors

/** Item-outcome events that belong in the flag log. */
val FLAG_LOG = setOf(
    ItemOutcome.FLAG_TAKEN, ItemOutcome.FLAG_SCORED, ItemOutcome.FLAG_RETURNED,
    ItemOutcome.FLAG_DROPPED, ItemOutcome.FLAG_HOME,
)

/**
 * Per-team flag status: each team's score, with the state of that team's flag
 * beneath it — carried (by the carrier's name), dropped (with a countdown until
 * it returns), or at home.
 */

@Composable
fun FlagStatus(
    game: GameUiState, serverNow: Long, numberSize: TextUnit, modifier: Modifier = Modifier
) {
    FlowRow(
        modifier, horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // With no profile or no capture target, the "/N" goal is left out.
        val target = game.profile?.flagCaptures
        // Sorted by team so the order stays stable whatever order teamScores arrives in. A team
        // with no flag entry still shows its score.
        game.teamScores.sortedBy { it.team.value }.forEach { score ->
            val flag = game.flags.firstOrNull { it.team == score.team }
            val mine = score.team == game.myTeam
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The team's flag icon, drawn larger for the player's own team.
                    if (flag != null) PoiIcon(PoiCode.flag(score.team), if (mine) 22.dp else 18.dp)
                    // Other teams' scores are 80% size, so 30.sp becomes 24.sp.
                    Big(
                        "${score.points}", if (mine) numberSize else numberSize * 0.80f,
                        color = teamColor(score.team),
                    )
                    if (target != null) {
                        // Captures needed to win. Muted and medium so it reads as
                        // the goal, not as the score.
                        Big("/$target", numberSize * 0.55f, color = Design.current.textMuted,
                            weight = FontWeight.Medium)
                    }
                }
                // The flag's state, spelled out — carrier by name, a countdown, or home.
                if (flag != null) {
                    // Read into locals so the null checks in the when below smart-cast them for
                    // nameOf and stringResource.
                    val carrier = flag.carrier
                    val returnAtMillis = flag.returnAtMillis
                    // Carrier wins over a return time if both are set. The countdown is ceil:
                    // 1,500 ms left gives (1,500 + 999) / 1,000 = 2 s, and 1 ms gives 1 s. Past
                    // the return time it shows 0, never a negative count.
                    val (label, color) = when {
                        carrier != null ->
                            game.nameOf(carrier) to GameColors.hit
                        // Whole seconds until the dropped flag returns, rounded up.
                        returnAtMillis != null ->
                            stringResource(
                                R.string.flag_dropped,
                                ((returnAtMillis - serverNow + 999) / 1_000).coerceAtLeast(0),
                            ) to Design.current.accent
                        else -> stringResource(R.string.flag_home) to Design.current.textMuted
                    }
                    Label(label.uppercase(), color = color, size = 11.sp, tracking = 1.sp, singleLine = true)
                }
            }
        }
    }
}

/** A flag or base POI code as its team's name; anything else passes through. */
@Composable
fun flagTeamName(code: String): String {
    val parsed = PoiCode.parse(code)
    // Flag team is tried before base team. An unparsable code, or one naming neither, comes back
    // unchanged.
    val team = parsed?.flagTeam ?: parsed?.baseTeam ?: return code
    return teamName(team)
}
