package de.fenvizo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.fenvizo.R
import de.fenvizo.ui.theme.Design

/**
 * Both button labels are upper-cased at runtime, so the string resources can stay in normal case;
 * close uses the soft text colour, pick the accent.
 */
internal val avatarCloseButtonLabel: @Composable RowScope.() -> Unit = { Label(stringResource(R.string.avatar_close).uppercase(), color = Design.current.textSoft) }
internal val avatarPickLabel: @Composable () -> Unit = { Label(stringResource(R.string.avatar_pick).uppercase(), color = Design.current.accent) }
