package de.fenvizo.stats

import de.fenvizo.shared.GameStats
import de.fenvizo.shared.HostStats
import de.fenvizo.shared.PlayerRecord
import de.fenvizo.shared.PlayerStats
import de.fenvizo.shared.ProfileId
import de.fenvizo.shared.RatingChange

object PlayerRatings {

    data class Update(val records: Map<ProfileId, PlayerRecord>, val changes: List<RatingChange>)

    /**
     * Fold one finished game into the career records: counters for everyone, and new
     * ratings once at least two players took part.
     */
    fun afterGame(records: Map<ProfileId, PlayerRecord>, game: GameStats): Update {
        /**
         * Every player's counters grow by one game, even in games too small to rate; unknown
         * profiles start from a fresh record.
         */
        val updated = records.toMutableMap()
        for (p in game.players) {
            val old = updated[p.profileId] ?: PlayerRecord(p.profileId, p.name)
            updated[p.profileId] = old.copy(
                name = p.name,
                games = old.games + 1,
                wins = old.wins + if (game.won(p.profileId)) 1 else 0,
                kills = old.kills + p.kills,
                deaths = old.deaths + p.deaths,
                shots = old.shots + p.shots,
                hitsLanded = old.hitsLanded + p.hitsLanded,
                lastPlayedMillis = game.endMillis,
            )
        }
        /**
         * Fewer than two players cannot be ranked, so only counters change and no rating changes
         * are reported.
         */
        if (game.players.size < 2) return Update(updated, emptyList())

        // Rate with the pre-game ratings, one "team" per player.
        val before = game.players.map { listOf(updated.getValue(it.profileId).rating) }
        /**
         * Each player is a one-person team ranked by kill/death ratio, so the input and output
         * lists line up by player index.
         */
        val after = SkillModel.rate(before, ranksByKillDeath(game.players))
        val changes = game.players.mapIndexed { i, p ->
            updated[p.profileId] = updated.getValue(p.profileId).copy(rating = after[i].single())
            RatingChange(p.profileId, before[i].single(), after[i].single())
        }
        return Update(updated, changes)
    }

    /** Career records for a host, rebuilt by replaying its games oldest-first with removals applied in time order. */
    fun records(host: HostStats): Map<ProfileId, PlayerRecord> {
        var records = emptyMap<ProfileId, PlayerRecord>()
        val removals = host.removals.sortedBy { it.atMillis }
        var ri = 0
        for (game in host.games.sortedBy { it.endMillis }) {
            // A removal stamped at or before a game's end is applied before that game. The player
            // then re-enters with a fresh record if they played.
            while (ri < removals.size && removals[ri].atMillis <= game.endMillis) {
                records = records - removals[ri].profileId  // forget before later games rate them
                ri++
            }
            records = afterGame(records, game).records
        }
        // Removals after the last game still apply, so removed players never survive in the
        // result.
        while (ri < removals.size) {
            records = records - removals[ri].profileId
            ri++
        }
        return records
    }

    /**
     * Rank = number of players with a strictly better kill/death ratio (kills and deaths
     * each +1), compared by cross-multiplying. Lower is better; equal ratios tie.
     */
    internal fun ranksByKillDeath(players: List<PlayerStats>): List<Int> = players.map { p ->
        players.count { o ->
            (o.kills + 1L) * (p.deaths + 1L) > (p.kills + 1L) * (o.deaths + 1L)
        }
    }
}
