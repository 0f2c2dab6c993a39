/*
 * Tests PlayerRatings.records over HostStats, whose games and removals carry millisecond times,
 * and the row layout of StatsExport.csv. The helpers build a player with given kills and deaths,
 * and a TIME_UP game from 0 to a given end.
 */
package de.fenvizo.stats

import de.fenvizo.shared.EndReason
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.GameStats
import de.fenvizo.shared.GunId
import de.fenvizo.shared.HostStats
import de.fenvizo.shared.PlayerRemoval
import de.fenvizo.shared.PlayerStats
import de.fenvizo.shared.ProfileId
import org.junit.Assert.assertEquals
import org.junit.Test

/** Career records replayed from the host's games, and the CSV export. */
class StatsRulesTest {
    private fun player(name: String, gun: Int, kills: Int, deaths: Int) = PlayerStats(ProfileId(name), name, GunId(gun), kills = kills, deaths = deaths)
    /**
     * Making the game id from the end time gives each game a distinct id.
     */
    private fun game(end: Long, vararg players: PlayerStats) =
        GameStats("g$end", GameProfile("x", "ffa"), 0, end, EndReason.TIME_UP, players.toList(), emptyList())

    @Test
    fun recordsReplayTheGamesAndForgetPlayersRemovedBeforeThem() {
        // Listed newest first (ends at 300 and 100), so records has to order them by time.
        val games = listOf(game(300, player("ann", 1, 2, 0), player("bob", 2, 0, 2)), game(100, player("ann", 1, 1, 0), player("bob", 2, 0, 1)))
        // bob removed between the games comes back fresh for the second; ann removed after both is gone.
        val records = PlayerRatings.records(HostStats(games, listOf(PlayerRemoval(ProfileId("ann"), 400), PlayerRemoval(ProfileId("bob"), 200))))
        // Trace: bob's removal at 200 discards his game at 100, so only the game at 300 counts,
        // giving 1 game last played at 300. Ann's removal at 400 follows both games, so she has no
        // record.
        val bob = records.values.single()
        assertEquals(listOf("bob" to 1, "bob" to 300L), listOf(bob.name to bob.games, bob.name to bob.lastPlayedMillis))
        // The expected value replays by hand: game 100, then drop bob, then game 300.
        val withoutBob = PlayerRatings.afterGame(emptyMap(), games[1]).records - ProfileId("bob")
        assertEquals(PlayerRatings.afterGame(withoutBob, games[0]).records[ProfileId("bob")], bob)
    }

    @Test
    fun csvQuotesNamesAndWritesGunIdsAsNumbers() {
        val csv = StatsExport.csv(game(1, player("Ann, \"the\" one", 7, 1, 0), player("bob", 12, 0, 1))).lines()
        // The name is wrapped in quotes with each inner quote doubled, the gun id is written as a
        // bare 7 and the fourth column is empty. Only this prefix is compared.
        val ann = "1,\"Ann, \"\"the\"\" one\",7,,1,0,"
        assertEquals(ann, csv[1].take(ann.length))
        // Nothing in bob's row needs quoting, so a plain split on commas gives its columns.
        assertEquals(listOf("2", "bob", "12", "", "0", "1"), csv[2].split(",").take(6))
    }
}
