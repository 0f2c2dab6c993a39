package de.fenvizo.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.fenvizo.R
import de.fenvizo.ui.theme.Design
import java.util.Locale

/**
 * Each header is held once as a val, so every list build reuses the same lambda instead of
 * creating a new one.
 */
object `ComposableSingletons$HistoryScreenKt` {
  internal val `lambda$1580380597`: @Composable LazyItemScope.() -> Unit = {
    Big(stringResource(R.string.stats_career), 34.sp, Modifier.padding(top = 8.dp))
  }

  /**
   * Locale.ROOT keeps the uppercasing the same on every device, so a locale such as Turkish cannot
   * change how letters like "i" are cased.
   */
  internal val `lambda$450805306`: @Composable LazyItemScope.() -> Unit = {
    Label(stringResource(R.string.stats_host_players).uppercase(Locale.ROOT), Modifier.padding(top = 12.dp))
  }

  internal val `lambda$-1002949542`: @Composable LazyItemScope.() -> Unit = {
    Label(stringResource(R.string.stats_games).uppercase(Locale.ROOT), Modifier.padding(top = 12.dp))
  }

  /**
   * Muted text color marks the empty-list message as secondary.
   */
  internal val `lambda$197412131`: @Composable LazyItemScope.() -> Unit = {
    Body(stringResource(R.string.stats_no_games), color = Design.current.textMuted)
  }

  internal val `lambda$-684532062`: @Composable LazyItemScope.() -> Unit = {
    Label(stringResource(R.string.stats_mine).uppercase(Locale.ROOT), Modifier.padding(top = 8.dp))
  }
}
