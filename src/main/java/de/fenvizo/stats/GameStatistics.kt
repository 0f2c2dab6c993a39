/*
 * Turns a recorded match event list into per-player statistics and a kill timeline for one game.
 * compute first replays join and leave events before the start to seat players, then folds every
 * event from start through end into mutable Builder accumulators keyed by gun id. Each Builder is
 * then frozen into PlayerStats with its team from the given map, and the rows are ranked.
 */
package de.fenvizo.stats

import de.fenvizo.shared.GameEvent
import de.fenvizo.shared.GameStats
import de.fenvizo.shared.GunId
import de.fenvizo.shared.KillEntry
import de.fenvizo.shared.PlayerStats
import de.fenvizo.shared.ProfileId
import de.fenvizo.shared.TeamId

/**
 * Pure reduction of an append-only match log into the post-game report.
 *
 * Only the last game started in the log is reported, up to the first end that follows it;
 * without both, there is no report.
 */
object GameStatistics {

    fun compute(
        events: List<GameEvent>,
        teams: Map<GunId, TeamId> = emptyMap(),
        winnerTeam: TeamId? = null,
    ): GameStats? {
        val startIndex = events.indexOfLast { it is GameEvent.GameStarted }
        if (startIndex < 0) return null
        val started = events[startIndex] as GameEvent.GameStarted
        val ended = events.drop(startIndex)
            .filterIsInstance<GameEvent.GameEnded>()
            .firstOrNull()
            ?: return null
        // The window runs from the start event through the chosen end event, both included.
        val window = events.subList(startIndex, events.indexOf(ended) + 1)

        val players = linkedMapOf<GunId, Builder>()
        // Seat before the match seeds from the join events logged there, not from a roster.
        val seated = linkedMapOf<GunId, GameEvent.PlayerJoined>()
        // The latest join for a gun wins and a leave unseats it, so join A, leave A, join A seats
        // A once with the second join's data.
        events.take(startIndex).forEach { e ->
            when (e) {
                is GameEvent.PlayerJoined -> seated[e.gunId] = e
                is GameEvent.PlayerLeft -> seated.remove(e.gunId)
                else -> Unit
            }
        }
        seated.values.forEach { players[it.gunId] = Builder(it.profileId, it.name, it.gunId) }

        val kills = mutableListOf<KillEntry>()
        // Events from guns that are neither seated nor joined inside the window fall through the
        // nullable lookups and are ignored.
        for (e in window) when (e) {
            is GameEvent.PlayerJoined ->
                players.getOrPut(e.gunId) { Builder(e.profileId, e.name, e.gunId) }.name = e.name
            is GameEvent.ShotsFired -> players[e.gunId]?.let { it.shots += e.count }
            is GameEvent.Reloaded -> players[e.gunId]?.let { it.reloads++ }
            is GameEvent.Hit -> {
                players[e.shooter]?.let {
                    it.hitsLanded++
                    it.hitsByWeapon.merge(e.weaponId, 1, Int::plus)
                }
                players[e.target]?.let { t ->
                    t.hitsTaken++
                    for (i in 0 until PlayerStats.SENSOR_COUNT) if (e.sensors and (1 shl i) != 0) t.hitsBySensor[i]++
                }
            }
            is GameEvent.Damaged -> {
                // Self-inflicted damage counts only as damage taken.
                if (e.by != e.target) players[e.by]?.let { it.damageDealt += e.amount }
                players[e.target]?.let { it.damageTaken += e.amount }
            }
            is GameEvent.Died -> {
                // The timeline keeps every death, including suicides and team kills, timed in
                // milliseconds since the start.
                kills += KillEntry(e.timeMillis - started.timeMillis, e.killer, e.target)
                players[e.target]?.let { it.deaths++; it.streak = 0 }
                // Teammates need a team mapping for the killer; two unmapped guns never count as
                // teammates. A team kill still costs the target a death and their streak, but
                // credits the killer nothing.
                val sameTeam = teams[e.killer] != null && teams[e.killer] == teams[e.target]
                if (!sameTeam && e.killer != e.target) {
                    players[e.killer]?.let {
                        it.kills++
                        it.streak++
                        it.bestStreak = maxOf(it.bestStreak, it.streak)
                    }
                }
            }
            else -> Unit
        }

        // Rows rank by kills descending, then deaths ascending, so 5/2 comes before 5/3 and 5/3
        // before 4/0. The stable sort keeps seating order on full ties.
        val table = players.values
            .map { it.build(team = teams[it.gunId]) }
            .sortedWith(compareByDescending<PlayerStats> { it.kills }.thenBy { it.deaths })

        return GameStats(
            gameId = started.gameId,
            profile = started.profile,
            startMillis = started.timeMillis,
            endMillis = ended.timeMillis,
            reason = ended.reason,
            players = table,
            timeline = kills,
            winnerTeam = winnerTeam,
        )
    }

    /**
     * Mutable per-player tally that lives only for one compute call.
     */
    private class Builder(val profileId: ProfileId, var name: String, val gunId: GunId) {
        var kills = 0
        var deaths = 0
        var shots = 0
        var hitsLanded = 0
        var hitsTaken = 0
        var damageDealt = 0
        var damageTaken = 0
        var reloads = 0
        var streak = 0
        var bestStreak = 0
        val hitsBySensor = IntArray(PlayerStats.SENSOR_COUNT)
        val hitsByWeapon = sortedMapOf<Int, Int>()

        /**
         * The sensor array and weapon map are copied into new collections, so the result shares no
         * mutable state with the builder.
         */
        fun build(team: TeamId?) = PlayerStats(
            profileId = profileId,
            name = name,
            gunId = gunId,
            team = team,
            kills = kills,
            deaths = deaths,
            shots = shots,
            hitsLanded = hitsLanded,
            hitsTaken = hitsTaken,
            damageDealt = damageDealt,
            damageTaken = damageTaken,
            reloads = reloads,
            bestStreak = bestStreak,
            hitsBySensor = hitsBySensor.toList(),
            hitsByWeapon = hitsByWeapon.toMap(),
        )
    }
}
