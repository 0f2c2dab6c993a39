/*
 * Shows the assault mode's status as a header row and a row of point chips. The header holds the
 * viewer's role, an overtime flag and a spawn hint. AssaultStatus works out each point's state
 * from the `captured` index and `progress`, then hands it to PointRing. PointRing draws a disc, a
 * defender ring, an attacker progress arc and the point's initial. Points are treated as an
 * ordered chain: those before `captured` are taken and only the one at `captured` is being fought
 * over.
 */
package de.fenvizo.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.fenvizo.R
import de.fenvizo.shared.AssaultState
import de.fenvizo.shared.TeamId
import de.fenvizo.ui.theme.Design
import de.fenvizo.ui.theme.GameColors

/** Assault status: the linear chain of points attackers push across. */
@Composable
fun AssaultStatus(
    assault: AssaultState,
    myTeam: TeamId?,
    chip: Dp,
    modifier: Modifier = Modifier,
) {
    // Both team colours are resolved once and shared by the header labels, the rings and the head
    // counts.
    val atk = teamColor(assault.attackers)
    val def = teamColor(assault.defenders)

    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null team or a team that is neither side falls to the else branch, which names the
            // attacking team instead of a role.
            when (myTeam) {
                assault.attackers -> Label(stringResource(R.string.assault_attack), color = atk, tracking = 2.sp)
                assault.defenders -> Label(stringResource(R.string.assault_defend), color = def, tracking = 2.sp)
                else -> Label(
                    stringResource(R.string.assault_attackers, teamName(assault.attackers)),
                    color = atk, tracking = 2.sp,
                )
            }
            if (assault.overtime) {
                Label(stringResource(R.string.assault_overtime), color = GameColors.warning, tracking = 2.sp)
            }
            // The spawn label appears only when spawnOf returns a value for this team.
            assault.spawnOf(myTeam)?.let {
                Label(stringResource(R.string.assault_spawns, it), color = Design.current.textMuted, tracking = 1.sp, lineHeight = 11.sp)
            }
        }

        // Chip spacing scales with the chip size, so a 30 dp chip gets 10 dp gaps.
        Row(horizontalArrangement = Arrangement.spacedBy(chip / 3), verticalAlignment = Alignment.CenterVertically) {
            assault.points.forEachIndexed { i, name ->
                val taken = i < assault.captured
                // With three points and captured = 1, point 0 is taken (fill 1), point 1 is up
                // (fill = progress) and point 2 is empty. Once captured reaches the point count,
                // no point is up.
                val up = i == assault.captured
                val fill = when {
                    taken -> 1f
                    up -> assault.progress
                    else -> 0f
                }
                PointRing(name, fill, taken, up, atk, def, chip)
            }
            // The head counts and contested flag show only while `active` is non-null.
            if (assault.active != null) {
                Spacer(Modifier.width(4.dp))
                Label("▲${assault.attackersOn}", color = atk, tracking = 0.sp)
                Label("▼${assault.defendersOn}", color = def, tracking = 0.sp)
                if (assault.contested) {
                    Label(stringResource(R.string.assault_contested), color = GameColors.warning, tracking = 1.sp)
                }
            }
        }
    }
}

@Composable
private fun PointRing(
    name: String,
    fill: Float,
    taken: Boolean,
    up: Boolean,
    atkColor: Color,
    defColor: Color,
    size: Dp,
) {
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        // The colour is read in the composable body and captured by the draw lambda.
        val deep = Design.current.surfaceDeep
        Canvas(Modifier.fillMaxSize()) {
            // For a 40 px chip the stroke is 5.6 px, and the arcs are 34.4 px wide and offset by
            // 2.8 px, so the stroke stays inside the canvas.
            val stroke = this.size.minDimension * 0.14f
            val arcSize = Size(this.size.width - stroke, this.size.height - stroke)
            val arcOffset = Offset(stroke / 2, stroke / 2)

            // A taken point is filled solid in the attacker colour.
            drawCircle(if (taken) atkColor else deep)

            // Full ring in the defenders' colour, dimmed unless this point is up.
            drawArc(
                color = defColor.copy(alpha = if (up) 1f else 0.45f),
                startAngle = 0f, sweepAngle = 360f, useCenter = false,
                topLeft = arcOffset, size = arcSize,
                style = Stroke(stroke),
            )
            // The fill is the fraction of a full circle, starting at the top and running clockwise
            // over the defender ring, so a progress of 0.25 covers a quarter.
            if (fill > 0f) {
                drawArc(
                    color = atkColor,
                    startAngle = -90f, sweepAngle = 360f * fill, useCenter = false,
                    topLeft = arcOffset, size = arcSize,
                    style = Stroke(stroke),
                )
            }
        }
        // Only the first character of the name is shown, at half the chip size in sp. The text
        // uses the background colour on a taken point so it contrasts with the attacker fill.
        Big(
            name.take(1),
            size = (size.value * 0.5f).sp,
            color = when {
                taken -> Design.current.background
                up -> Design.current.text
                else -> Design.current.textMuted
            },
        )
    }
}
