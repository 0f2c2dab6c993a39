package de.fenvizo.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State

/**
 * Waits for the press to end, then reports the hold as released.
 */
internal suspend fun PressGestureScope.awaitReleaseThenHold(hold: State<(Boolean) -> Unit>) {
    // The result is ignored, so the hold is reported as released either way.
    tryAwaitRelease() // released and cancelled alike end the hold
    hold.value(false)
}
