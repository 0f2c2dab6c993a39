package de.fenvizo.game

import de.fenvizo.shared.GameProfile

/** Applies the joined game's [profile] and start/end times to a UI state. */
internal fun GameUiState.withGame(profile: GameProfile, startMillis: Long, endMillis: Long): GameUiState {
    // A different start time means a different game: drop the old feed and elimination time.
    val newGame = this.startMillis != startMillis
    // The game result is always cleared, even when the start time is unchanged, so a rejoin shows
    // the game as ongoing.
    return copy(
        eliminatedAtMillis = if (newGame) null else eliminatedAtMillis,
        profile = profile,
        startMillis = startMillis,
        endMillis = endMillis,
        gameResult = null,
        feed = if (newGame) emptyList() else feed,
    )
}
