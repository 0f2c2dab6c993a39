package de.fenvizo.ui

import androidx.compose.runtime.Composable

/**
 * Both lambdas are empty and draw nothing wherever they are used.
 */
object `ComposableSingletons$HudGaugesKt` {
  // Renders nothing.
  internal val `lambda$-1543068923`: @Composable () -> Unit = {
  }

  // Renders nothing.
  internal val `lambda$-1032558926`: @Composable () -> Unit = {
  }
}
