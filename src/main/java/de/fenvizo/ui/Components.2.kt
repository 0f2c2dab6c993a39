package de.fenvizo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.fenvizo.R
import de.fenvizo.ui.theme.Design
import de.fenvizo.ui.theme.GameColors

/**
 * The yes label takes the hit colour while no stays soft, so the confirming choice stands out;
 * both are upper-cased from ordinary resources.
 */
internal val confirmYesLabel: @Composable RowScope.() -> Unit = { Label(stringResource(R.string.confirm_yes).uppercase(), color = GameColors.hit) }
internal val confirmNoLabel: @Composable RowScope.() -> Unit = { Label(stringResource(R.string.confirm_no).uppercase(), color = Design.current.textSoft) }
