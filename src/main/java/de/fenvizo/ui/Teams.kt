package de.fenvizo.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import de.fenvizo.R
import de.fenvizo.settings.TEAM_NAMES
import de.fenvizo.shared.RUNNER_TEAM
import de.fenvizo.shared.TeamId
import de.fenvizo.ui.theme.GameColors

/** A team's colour; not composable, so it can be passed as `::teamColor`. */
fun teamColor(team: TeamId): Color = GameColors.teams[team.value]

/** A team's name; in running man the runner's team and the hunters. */
@Composable
fun teamName(team: TeamId, runningMan: Boolean = false): String = stringResource(
    when {
        !runningMan -> TEAM_NAMES[team.value]
        team == RUNNER_TEAM -> R.string.team_runner
        else -> R.string.team_hunters
    },
)
