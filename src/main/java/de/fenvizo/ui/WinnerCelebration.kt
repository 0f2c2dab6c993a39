/*
 * Shows a full-screen winner screen with falling confetti on top, and leaves through `onDone`
 * after a fixed time or on a tap anywhere. When a team won, the team's members appear in a grid of
 * four per row, with avatars shrunk to keep many rows on screen. Otherwise the single winner's
 * avatar grows in through an `Animatable` that runs from 0 to 1. `Confetti` keeps its own frame
 * clock in state and works out every piece's position from elapsed time alone, so no piece is ever
 * updated.
 */
package de.fenvizo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import de.fenvizo.R
import de.fenvizo.game.GameUiState
import de.fenvizo.shared.GunId
import de.fenvizo.shared.TeamId
import de.fenvizo.ui.theme.Design
import de.fenvizo.ui.theme.GameColors
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

private const val SHOW_MILLIS = 8000L
private const val APPEAR_MILLIS = 700
private const val PIECES = 140
/**
 * Fraction of the smaller screen side used as the base picture size, e.g. 360 by 800 dp gives
 * 151.2 dp.
 */
private const val PICTURE_SHARE = 0.42f
private const val TEAM_FULL_ROWS = 3
private const val TEAM_PER_ROW = 4
private val TEAM_GAP = 8.dp
private val SCREEN_PADDING = 12.dp

/**
 * Full-screen winner splash: the winning team or player above falling confetti.
 * Closes itself after [SHOW_MILLIS] or on tap.
 */
@Composable
fun WinnerCelebration(game: GameUiState, winner: GunId?, winnerTeam: TeamId?, onDone: () -> Unit) {
    // Keyed on `Unit`, so recomposition does not restart the timer; it runs once while the splash
    // stays composed.
    LaunchedEffect(Unit) {
        delay(SHOW_MILLIS)
        onDone()
    }
    // Kept in `remember` so the value survives recomposition; reading `appear.value` below
    // recomposes the winner branch every animation frame.
    val appear = remember { Animatable(0f) }
    LaunchedEffect(Unit) { appear.animateTo(1f, tween(APPEAR_MILLIS)) }

    val color = winnerTeam?.let(::teamColor) ?: Design.current.accent
    // A remembered source is passed so the click can set `indication` to null, which closes the
    // splash without a ripple.
    val source = remember { MutableInteractionSource() }
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Design.current.background.copy(alpha = 0.96f))
            .clickable(interactionSource = source, indication = null, onClick = onDone),
        contentAlignment = Alignment.Center,
    ) {
        val picture = min(maxWidth, maxHeight) * PICTURE_SHARE
        Column(Modifier.padding(SCREEN_PADDING), Arrangement.spacedBy(16.dp), Alignment.CenterHorizontally) {
            Label(stringResource(R.string.result_winner), color = color, size = 22.sp, tracking = 8.sp)
            // The team branch wins whenever `winnerTeam` is set; its lambda yields `Unit`, so the
            // elvis falls through to the single winner only when `winnerTeam` is null. With both
            // null, only the label shows.
            winnerTeam?.let {
                val name = teamName(it, game.runningMan).uppercase()
                Big(stringResource(R.string.hud_team, name), 56.sp, color = color)
                // Four players per row; beyond three rows the avatars shrink so all rows still fit.
                val rows = game.players.filter { it.team == winnerTeam }.chunked(TEAM_PER_ROW)
                // Width of one member column, e.g. (360 - 24 - 24) / 4 = 78 dp.
                val cell = (this@BoxWithConstraints.maxWidth - 2 * SCREEN_PADDING - (TEAM_PER_ROW - 1) * TEAM_GAP) / TEAM_PER_ROW
                // With five rows this gives 3 / 5 = 0.6, so rows beyond three scale every avatar
                // down together.
                val shrink = if (rows.size > TEAM_FULL_ROWS) TEAM_FULL_ROWS.toFloat() / rows.size else 1f
                // E.g. min(151.2 / 2.5 = 60.48, 78) = 60.48 dp, then 36.3 dp after a 0.6 shrink.
                val avatar = min(picture / 2.5f, cell) * shrink
                Column(
                    verticalArrangement = Arrangement.spacedBy(TEAM_GAP),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    rows.forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(TEAM_GAP)) {
                            row.forEach { member ->
                                Column(
                                    Modifier.width(cell),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    AvatarImage(game.avatarOf(member.gunId), avatar, picture = game.pictureOf(member.gunId))
                                    Body(
                                        member.name,
                                        color = Design.current.text,
                                        size = 14.sp,
                                        align = TextAlign.Center,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                    }
                }
            } ?: winner?.let { id ->
                AvatarImage(
                    game.avatarOf(id),
                    picture * (0.6f + 0.4f * appear.value),
                    picture = game.pictureOf(id),
                )
                Big(game.nameOf(id), 64.sp, color = Design.current.text, align = TextAlign.Center)
            }
        }
        // Drawn after the column, so the confetti falls over the text and avatars.
        Confetti(Modifier.fillMaxSize(), color)
    }
}

/**
 * Parameters for one confetti piece: `x` and `sway` are fractions of the width, `delay` is in
 * seconds, `speed` is in screen heights per second, `spin` is in degrees per second, and `width`
 * is scaled by density when drawn.
 */
private class Piece(
    val x: Float,
    val delay: Float,
    val speed: Float,
    val sway: Float,
    val phase: Float,
    val spin: Float,
    val width: Float,
    val color: Color,
)

@Composable
private fun Confetti(modifier: Modifier, lead: Color) {
    val tints = listOf(lead, GameColors.warning, GameColors.healthFull, GameColors.hit) + GameColors.teams
    /**
     * Built once per composition and seeded from `nanoTime`, so each showing scatters the pieces
     * differently.
     */
    val pieces = remember {
        val rng = Random(System.nanoTime())
        List(PIECES) {
            Piece(
                x = rng.nextFloat(),
                delay = rng.nextFloat() * 1.5f,
                speed = 0.18f + rng.nextFloat() * 0.22f,
                sway = 0.02f + rng.nextFloat() * 0.05f,
                phase = rng.nextFloat() * 2f * PI.toFloat(),
                spin = (rng.nextFloat() - 0.5f) * 720f,
                width = 6f + rng.nextFloat() * 8f,
                tints[rng.nextInt(tints.size)],
            )
        }
    }
    /**
     * Elapsed milliseconds; each write invalidates the Canvas so it redraws every frame.
     */
    var time by remember { mutableLongStateOf(0L) }
    LaunchedEffect(Unit) {
        // The first frame's time becomes the origin, so `time` starts at 0.
        val start = withFrameMillis { it }
        // Loops until the effect leaves composition, which cancels it.
        while (true) withFrameMillis { time = it - start }
    }
    Canvas(modifier) {
        val t = time / 1000f
        pieces.forEach { p ->
            val life = t - p.delay
            // Pieces whose `delay` has not yet passed are skipped, which spreads their entry over
            // the first 1.5 s.
            if (life < 0f) return@forEach
            // The position wraps from -0.1 to 1.1 of the height, so a piece appears above the top
            // and leaves below the bottom before it restarts. E.g. speed 0.3 and life 5 give 1.5 %
            // 1.2 - 0.1 = 0.2.
            val fall = (p.speed * life) % 1.2f - 0.1f
            // Sways left and right as a sine at 2.5 rad/s, offset by each piece's phase.
            val px = (p.x + sin(2.5f * life + p.phase) * p.sway) * size.width
            val py = fall * size.height
            val w = p.width * density / 2f
            // The rectangle spans (px - w/2, py - w) to (px + w/2, py + w), so it spins about its
            // own centre. E.g. width 10 at density 3 gives a 15 by 30 px piece.
            rotate(p.spin * life, Offset(px, py)) {
                drawRect(
                    p.color,
                    topLeft = Offset(px - w / 2f, py - w),
                    size = Size(w, w * 2f),
                )
            }
        }
    }
}
