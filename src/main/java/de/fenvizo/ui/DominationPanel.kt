package de.fenvizo.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.fenvizo.game.GameUiState
import de.fenvizo.shared.ControlPoint
import de.fenvizo.ui.theme.Design

private val BAR_WIDTH = 7.dp
private val BAR_WIDTH_MINE = 9.dp
private const val FILL_MILLIS = 900
private const val MINE_SCALE = 1.25f
private const val LETTER_SCALE = 0.55f

/**
 * One progress bar per team, sorted by team, filled toward the profile's score to win,
 * with the team's points beside it. The own team's bar is wider and its number larger.
 * Shows nothing while no profile is loaded.
 */
@Composable
fun TeamBars(game: GameUiState, barHeight: Dp, numberSize: TextUnit) {
    // A null profile makes the whole composable return before emitting anything. A scoreToWin of
    // zero gives an infinite or NaN share, and coerceIn turns infinity into a full bar.
    val target = (game.profile ?: return).scoreToWin
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        game.teamScores.sortedBy { it.team.value }.forEach { score ->
            val color = teamColor(score.team)
            val mine = score.team == game.myTeam
            // Share of the winning score, animated so the bar eases toward it.
            val share = (score.points.toFloat() / target).coerceIn(0f, 1f)
            // The animation state is keyed by call position inside forEach. The list is sorted
            // first so each team keeps the same slot and its own animation between recompositions.
            val fill by animateFloatAsState(share, tween(FILL_MILLIS), label = "fill")
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // The bar's track, with the score number next to it.
                Box(
                    Modifier
                        .height(barHeight)
                        .width(if (mine) BAR_WIDTH_MINE else BAR_WIDTH)
                        .clip(Design.current.smallShape)
                        .background(Design.current.track),
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    // The fill rises from the bottom in the team's colour.
                    Box(
                        Modifier
                            .fillMaxHeight(fill)
                            .fillMaxWidth()
                            .background(color),
                    )
                }
                // The own team's number is drawn 1.25 times larger.
                Big(
                    score.points.toString(),
                    if (mine) numberSize * MINE_SCALE else numberSize,
                    color = color,
                )
            }
        }
    }
}

/**
 * The control-point strip: one round chip per point with its initial, in the owning
 * team's colour, or muted while the point is neutral.
 */
@Composable
fun PointChips(points: List<ControlPoint>, size: Dp) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(size / 4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        points.forEach { point ->
            val color = point.owner?.let { teamColor(it) }
            Box(
                Modifier
                    .size(size)
                    .clip(CircleShape)
                    .background(color ?: Design.current.surfaceDeep)
                    .border(1.5.dp, color ?: Design.current.textMuted, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Big(
                    point.name.take(1),
                    (LETTER_SCALE * size.value).sp,
                    color = if (color != null) Design.current.background else Design.current.textSoft,
                )
            }
        }
    }
}
