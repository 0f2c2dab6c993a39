package de.fenvizo.shared

/**
 * Fabrik für einen Spielmodus.
 */
interface GameModeFactory {
    /** Die ID des Modus. */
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
