package de.fenvizo.shared

/**
 * Factory for a game mode.
 */
interface GameModeFactory {
    /** The mode's ID. */
    val modeId: String
    /**
     * Defaults to false unless a factory overrides it.
     */
    val usesTeams: Boolean get() = false
    /**
     * area may be null when no map is given.
     */
    fun create(profile: GameProfile, startMillis: Long, area: MapInfo? = null): GameMode
}
