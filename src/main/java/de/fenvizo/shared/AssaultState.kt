package de.fenvizo.shared

import kotlinx.serialization.Serializable

/**
 * Where the match's Assault phase stands, so the HUD can draw the chain of points instead of one flat
 * objective line. The *active* point is the first one not yet captured.
 */
@Serializable
data class AssaultState(
  /** The team attacking this match. */
  val attackers: TeamId,
  /** The team holding the points. */
  val defenders: TeamId,
  /** Every point in play, in the order they fall. */
  val points: List<String>,
  /** How many of [points] have been captured so far. */
  val captured: Int,
  /** The active point's capture progress. */
  val progress: Float,
  /** Attackers on the active point. */
  val attackersOn: Int,
  /** Defenders on the active point. */
  val defendersOn: Int,
  /** Epoch millis when the round ends. */
  val endMillis: Long,
  /** Whether the round is in overtime. */
  val overtime: Boolean = false,
  /** Whether teams spawn on points; see [spawnOf]. */
  val spawns: Boolean = false,
) {
  /** The point currently being fought over, or `null` once every point is captured. */
  val active: String? get() = points.getOrNull(captured)

  /** Both sides on the active point. */
  val contested: Boolean get() = attackersOn > 0 && defendersOn > 0

  /**
   * Where somebody of [team] may spawn: attackers on the point they took last, defenders on the active one.
   * `null` when [spawns] is off, and for a team that is neither side.
   */
  fun spawnOf(team: TeamId?): String? {
    // With spawns off, neither side gets a point, even mid-round; the team match below is never
    // reached.
    if (!spawns) return null
    return when (team) {
      // With captured at 0 this asks for index -1, which getOrNull answers with null, so attackers
      // have no point before their first capture.
      attackers -> points.getOrNull(captured - 1) // the point taken last — nothing before the first
      // Once every point is captured, active is null, so defenders have nowhere to spawn.
      defenders -> active
      else -> null
    }
  }
}
