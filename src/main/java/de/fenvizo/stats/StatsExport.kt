/*
 * Turns one finished game into text: JSON through the shared serializer, or a CSV with a header
 * and one row per player.
 */
package de.fenvizo.stats

import de.fenvizo.shared.GameStats
import de.fenvizo.shared.fenviZoJson
import java.util.Locale

/** Exports a game as JSON and as a flat per-player CSV. */
object StatsExport {

    fun json(stats: GameStats): String = fenviZoJson.encodeToString(GameStats.serializer(), stats)

    fun csv(stats: GameStats): String = buildString {
        // There are eighteen columns, so a row lines up with them only when hitsBySensor has four
        // entries.
        appendLine("rank,name,gun_id,team,kills,deaths,shots,hits_landed,accuracy,hits_taken,damage_dealt,damage_taken,reloads,best_streak,sensor_1,sensor_2,sensor_3,sensor_4")
        // The rank cell is the player's 1-based list position, so with players [A, B], A gets 1;
        // with no players, only the header is written.
        stats.players.forEachIndexed { index, p ->
            val cells = listOf(
                (index + 1).toString(), quote(p.name), p.gunId.value.toString(), p.team?.value?.toString() ?: "",
                p.kills.toString(), p.deaths.toString(), p.shots.toString(), p.hitsLanded.toString(),
                p.accuracy?.let { "%.3f".format(Locale.ROOT, it) } ?: "",
                p.hitsTaken.toString(), p.damageDealt.toString(), p.damageTaken.toString(),
                p.reloads.toString(), p.bestStreak.toString(),
            ) + p.hitsBySensor.map { it.toString() }
            // Only the name is quoted; accuracy uses Locale.ROOT so its decimal point never turns
            // into a comma that would split the cell.
            appendLine(cells.joinToString(","))
        }
    }

    /** RFC 4180 quoting; names come from users, so commas and quotes must survive. */
    private fun quote(field: String): String =
        if (field.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"${field.replace("\"", "\"\"")}\""
        else field
}
