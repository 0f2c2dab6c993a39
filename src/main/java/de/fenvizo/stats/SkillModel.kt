package de.fenvizo.stats

import de.fenvizo.shared.SkillRating
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Gaussian skill per player, updated after each game from the ranking of the teams.
 * Supports teams and free-for-all in one model.
 */
object SkillModel {

    const val BETA = 25.0 / 6 // performance noise
    const val TAU = 25.0 / 300 // per-game skill drift added to sigma before rating
    private const val KAPPA = 1e-4 // floor for the sigma shrink factor

    /**
     * @param teams skills grouped by team, without drift; drift is added here.
     * @param ranks lower is better, one per team; equal ranks tie.
     * @return rated teams, same shape as the input.
     */
    fun rate(teams: List<List<SkillRating>>, ranks: List<Int>): List<List<SkillRating>> {
        // Ranks and teams are matched by index.
        require(teams.size == ranks.size) { "One rank per team" }
        require(teams.size >= 2 && teams.all { it.isNotEmpty() }) { "At least two teams with players" }

        // Drift: everyone's uncertainty grows before playing, so active players keep adapting.
        val grown = teams.map { team ->
            team.map { it.copy(sigma = sqrt(it.sigma * it.sigma + TAU * TAU)) }
        }
        val teamMu = grown.map { it.sumOf { p -> p.mu } }
        val teamVar = grown.map { it.sumOf { p -> p.sigma * p.sigma } }
        // One shared scale: all team variances plus one BETA squared per team.
        val c = sqrt(teamVar.sumOf { it + BETA * BETA })

        val size = teams.size
        val expMu = teamMu.map { exp(it / c) }
        // For each team q, the sum over every team ranked equal to or worse than q.
        val sumQ = (0 until size).map { q -> (0 until size).filter { ranks[it] >= ranks[q] }.sumOf { expMu[it] } }
        // Tied teams split each term evenly, so ties are not counted twice.
        val tie = ranks.map { r -> ranks.count { it == r } }

        return (0 until size).map { i ->
            var upsilon = 0.0
            var omega = 0.0
            for (q in 0 until size) {
                // Only teams ranked at or above i take part in i's update.
                if (ranks[q] <= ranks[i]) {
                    val share = expMu[i] / sumQ[q]
                    upsilon += ((if (i == q) 1.0 else 0.0) - share) / tie[q]
                    omega += (1 - share) * share / tie[q]
                }
            }
            upsilon *= teamVar[i] / c
            omega *= teamVar[i] / (c * c)
            // The extra factor damps the variance shrink in proportion to the team's own spread.
            omega *= sqrt(teamVar[i]) / c

            grown[i].map { p ->
                val perShare = p.sigma * p.sigma / teamVar[i]
                // KAPPA keeps the factor positive, so sigma never collapses to zero or NaN.
                val sigmaAdj = sqrt(max(1 - perShare * omega, KAPPA))
                SkillRating(mu = p.mu + perShare * upsilon, sigma = sigmaAdj * p.sigma)
            }
        }
    }
}
