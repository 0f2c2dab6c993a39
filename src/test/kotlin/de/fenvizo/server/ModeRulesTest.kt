/*
 * Plays each game mode's win condition through a GameServer created with ann and bob already
 * joined, and checks the Outgoing lists it returns. Time is the mutable now field, advanced by
 * tickAfter, so timed rules fire on an exact tick: zone damage, per-second scoring, overtime, flag
 * returns and supply drops. Every hit report takes a fresh sequence number from the shared seq
 * counter, so none is ignored as a repeat. The start helper fails the test at once, printing the
 * messages, when the game did not start.
 */
package de.fenvizo.server

import de.fenvizo.shared.ClientEvent
import de.fenvizo.shared.ClientMessage
import de.fenvizo.shared.ClientMessage.StartGame
import de.fenvizo.shared.ClientMessage.UseItem
import de.fenvizo.shared.EndReason
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.GeoPoint
import de.fenvizo.shared.GunId
import de.fenvizo.shared.ItemOutcome
import de.fenvizo.shared.MapPoi
import de.fenvizo.shared.Position
import de.fenvizo.shared.ProfileId
import de.fenvizo.shared.RejectReason
import de.fenvizo.shared.ServerMessage
import de.fenvizo.shared.TeamId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The modes' win conditions, driven through [GameServer] on a fake clock: ann is gun 1 (team 0), bob gun 2 (team 1). */
class ModeRulesTest {
    private var now = 1_000_000L
    private val ann = ProfileId("ann")
    private val bob = ProfileId("bob")
    /**
     * JUnit 4 creates a new instance for each test method, so every test gets its own server,
     * clock and seq.
     */
    private val g = GameServer("g", { now }).apply { join(hello("ann")); join(hello("bob")) }
    /**
     * Four corners about 0.01° apart, used as the field by br and by supply drops.
     */
    private val field = listOf(GeoPoint(48.0, 11.0), GeoPoint(48.0, 11.01), GeoPoint(48.01, 11.01), GeoPoint(48.01, 11.0))
    private var seq = 0L

    private fun hello(name: String) = ClientMessage.Hello(1, ProfileId(name), name, "test")
    /**
     * Every POI sits at the same point, the centre of field.
     */
    private fun poi(code: String) = MapPoi("FENVIZO:$code", 48.005, 11.005)

    private fun List<Outgoing>.messages() = map { it.message }
    private fun List<Outgoing>.ended() = messages().filterIsInstance<ServerMessage.GameEnded>().singleOrNull()
    /**
     * last() takes the newest State when an answer holds several.
     */
    private fun List<Outgoing>.state() = messages().filterIsInstance<ServerMessage.State>().last()
    private fun List<Outgoing>.item() = messages().filterIsInstance<ServerMessage.ItemResult>().single().outcome

    private fun start(p: GameProfile): List<Outgoing> = g.handle(ann, StartGame(p)).also {
        assertTrue(it.messages().toString(), it.messages().any { m -> m is ServerMessage.GameStarted })
    }

    /** [shooter] hits [target] [times] times; all the answers. */
    private fun hits(target: ProfileId, shooter: Int, times: Int): List<Outgoing> =
        (1..times).map { g.handle(target, ClientMessage.Report(listOf(ClientEvent.Hit(++seq, 0, shooter, 0, 1)))) }.flatten()

    private fun tickAfter(millis: Long): List<Outgoing> { now += millis; return g.tick() }

    @Test
    fun teamDeathmatchEndsOnTheTeamKillLimit() {
        // Kill limit 2 with one-shot hits: ann's gun kills bob twice, with a tick between the
        // kills and no respawn delay.
        start(GameProfile("x", "tdm", killLimit = 2, damagePerHit = 100, respawnSeconds = 0))
        hits(bob, 1, 1)
        tickAfter(1)
        val ended = checkNotNull(hits(bob, 1, 1).ended())
        assertEquals(EndReason.WIN_CONDITION, ended.reason)
        assertEquals(TeamId(0), ended.winnerTeam)
        // Team 0 counts both kills, team 1 none.
        assertEquals(listOf(2, 0), ended.teamScores.map { it.kills })
    }

    @Test
    fun eliminationEndsWhenATeamIsOutOfTickets() {
        start(GameProfile("x", "elim", tickets = 1, damagePerHit = 100))
        // The first death spends the last ticket and respawns; the next one eliminates.
        hits(bob, 1, 1)
        // After the first death and a tick, team 1's only ticket is spent, so tickets read 1 for
        // team 0 and 0 for team 1.
        assertEquals(listOf(1, 0), tickAfter(1).state().teamScores.map { it.tickets })
        val ended = checkNotNull(hits(bob, 1, 1).ended())
        assertEquals(TeamId(0), ended.winnerTeam)
        assertTrue(ended.scoreboard.single { it.gunId == GunId(2) }.eliminated)
    }

    @Test
    fun battleRoyaleShrinksItsZoneLetsLateJoinersWatchAndEndsWithTheLastOneStanding() {
        start(GameProfile("x", "br", field = field, durationSeconds = 100))
        // The first tick already shows the zone: its target radius is smaller than its start, and
        // it is still at the start radius now.
        val zone = checkNotNull(tickAfter(1).state().zone)
        assertTrue(zone.to.radiusMeters < zone.from.radiusMeters)
        assertEquals(zone.from.radiusMeters, zone.at(now).radiusMeters, 0.001)
        // cy joins after the start, gets gun 3 and is only a spectator.
        g.join(hello("cy"))
        assertTrue(tickAfter(1).state().players.single { it.gunId == GunId(3) }.spectator)
        // Outside the zone after the grace period, bob takes its damage.
        g.handle(bob, ClientMessage.ReportPosition(Position(47.0, 11.0, 5f)))
        // After 20 s outside the zone, bob is down to 95.
        assertEquals(95, tickAfter(20_000).state().players.single { it.gunId == GunId(2) }.health)
        // Four hits at the default 25 take bob's 95 to −5; three would leave 20. ann, the last one
        // standing, wins.
        val ended = checkNotNull(hits(bob, 1, 4).ended())
        assertEquals(EndReason.WIN_CONDITION, ended.reason)
        assertEquals("ann", ended.stats?.winner?.name)
    }

    @Test
    fun dominationScoresHeldPointsEverySecond() {
        // bob captures ALPHA, then ann retakes it and captures BRAVO, so team 0 holds both points.
        start(GameProfile("x", "dom", scoreToWin = 3, pois = listOf(poi("CP:ALPHA"), poi("CP:BRAVO"))))
        assertEquals(ItemOutcome.CAPTURED, g.handle(bob, UseItem("FENVIZO:CP:ALPHA")).item())
        assertEquals(ItemOutcome.CAPTURED, g.handle(ann, UseItem("FENVIZO:CP:ALPHA")).item())
        assertEquals(ItemOutcome.CAPTURED, g.handle(ann, UseItem("FENVIZO:CP:BRAVO")).item())
        // Two held points score 2 per second, so after one second the points read 2 to 0.
        assertEquals(listOf(2, 0), tickAfter(1_000).state().teamScores.map { it.points })
        // The next second brings team 0 to 4, past scoreToWin 3, and the game ends.
        val ended = checkNotNull(tickAfter(1_000).ended())
        assertEquals(TeamId(0), ended.winnerTeam)
    }

    @Test
    fun assaultTakesThePointsInOrderAndDefendersWinAfterOvertime() {
        val p = GameProfile("x", "assault", captureSeconds = 1, durationSeconds = 60,
            pois = listOf(poi("CP:ALPHA"), poi("CP:BRAVO"), poi("CP:CHARLIE")))
        start(p)
        // Points are taken in order: CHARLIE is LOCKED while BRAVO is the open point.
        assertEquals(ItemOutcome.LOCKED, g.handle(ann, UseItem("FENVIZO:CP:CHARLIE")).item())
        assertEquals(ItemOutcome.ON_POINT, g.handle(ann, UseItem("FENVIZO:CP:BRAVO")).item())
        tickAfter(500)
        // Holding BRAVO for captureSeconds (two 500 ms ticks) makes captured read 2.
        assertEquals(2, tickAfter(500).state().assault?.captured)
        // With BRAVO taken, CHARLIE opens, and holding it for another second ends the game with
        // team 0 as winner.
        assertEquals(ItemOutcome.ON_POINT, g.handle(ann, UseItem("FENVIZO:CP:CHARLIE")).item())
        tickAfter(500)
        val ended = checkNotNull(tickAfter(500).ended())
        assertEquals(TeamId(0), ended.winnerTeam)
        assertEquals(2, ended.teamScores[0].points)

        // Attackers on the point at time-up force overtime; 3 s clear of them and the defenders win.
        val timed = GameServer("h", { now }).apply { join(hello("ann")); join(hello("bob")) }
        timed.handle(ann, StartGame(p.copy(captureSeconds = 30)))
        // Timeline from the start: ann steps onto BRAVO at 59 s, too late to finish a 30 s
        // capture. The tick at 60 s shows overtime, the game is still running at 70 s, and at 73 s
        // it ends as TIME_UP with team 1 as winner.
        now += 58_000
        timed.tick()
        now += 1_000
        timed.handle(ann, UseItem("FENVIZO:CP:BRAVO"))
        now += 1_000
        assertEquals(true, timed.tick().state().assault?.overtime)
        now += 10_000
        assertNull(timed.tick().ended())
        now += 3_000
        val late = checkNotNull(timed.tick().ended())
        assertEquals(EndReason.TIME_UP to TeamId(1), late.reason to late.winnerTeam)
    }

    @Test
    fun captureTheFlagReturnsADroppedFlagAndEndsOnTimeWithTheMostCaptures() {
        start(GameProfile("x", "ctf", durationSeconds = 60, damagePerHit = 100, pois = listOf(poi("BASE:1"), poi("BASE:2"))))
        // ann takes the flag at BASE:2 and scores it at BASE:1.
        assertEquals(ItemOutcome.FLAG_TAKEN, g.handle(ann, UseItem("FENVIZO:BASE:2")).item())
        assertEquals(ItemOutcome.FLAG_SCORED, g.handle(ann, UseItem("FENVIZO:BASE:1")).item())
        // A carrier shot with a fresh, accurate fix drops the flag there; it goes home after 30 s.
        g.handle(ann, UseItem("FENVIZO:BASE:2"))
        // The fix is at the POI point with 5 m accuracy, so the flag can be dropped there when ann
        // is shot.
        g.handle(ann, ClientMessage.ReportPosition(Position(48.005, 11.005, 5f)))
        hits(ann, 2, 1)
        // flags[1] has a position one tick after the drop and none after another 30 s, once it has
        // gone home.
        assertNotNull(tickAfter(1).state().flags[1].latitude)
        assertNull(tickAfter(30_000).state().flags[1].latitude)
        // 1 + 30 000 + 30 000 = 60 001 ms since the start is past the 60 s duration; team 0 wins
        // with 1 capture to 0.
        val ended = checkNotNull(tickAfter(30_000).ended())
        assertEquals(EndReason.TIME_UP to TeamId(0), ended.reason to ended.winnerTeam)
        assertEquals(listOf(1, 0), ended.teamScores.map { it.points })
    }

    @Test
    fun runningManNeedsOneRunnerAndEndsWhenTheHuntersGetHim() {
        val p = GameProfile("x", "rm", headStartSeconds = 0)
        // The profile is set in the lobby before the start attempts below.
        g.handle(ann, ClientMessage.SetProfile(p))
        fun reject(p: GameProfile) = g.handle(ann, StartGame(p)).messages().filterIsInstance<ServerMessage.Rejected>().single().reason
        // With only ann and bob, the start is refused.
        assertEquals(RejectReason.NEEDS_RUNNER, reject(p)) // no runner
        g.join(hello("cy"))
        g.handle(ann, ClientMessage.SetTeam(ann, TeamId(0)))
        g.handle(ann, ClientMessage.SetTeam(bob, TeamId(0)))
        // With cy added, and ann and bob both in team 0, it is refused again.
        assertEquals(RejectReason.NEEDS_RUNNER, reject(p)) // two runners, cy hunts
        // Moving bob to team 1 leaves ann as the only player in team 0, and the game starts.
        g.handle(ann, ClientMessage.SetTeam(bob, TeamId(1)))
        val state = start(p).state()
        // The runner starts with 200 health.
        assertEquals(200, state.players.single { it.gunId == GunId(1) }.health)
        // Eight hits at the default 25 take the runner's 200 to 0, and the hunters' team 1 wins.
        val ended = checkNotNull(hits(ann, 2, 8).ended())
        assertEquals(TeamId(1), ended.winnerTeam)
    }

    @Test
    fun supplyDropsFallInModesWithoutTheirOwn() {
        start(GameProfile("x", "dom", supplyDrops = true, field = field, pois = listOf(poi("CP:ALPHA"))))
        // dom has no drops of its own, so with supplyDrops a drop appears on the field within 60
        // s.
        val drop = tickAfter(60_000).state().drops.single()
        // Before landsAtMillis, the drop cannot be used: UNSUPPORTED.
        assertEquals(ItemOutcome.UNSUPPORTED, g.handle(ann, UseItem("FENVIZO:LOOT:${drop.id}")).item())
        // Once the clock reaches landsAtMillis, ann can loot it, and the next state no longer
        // lists it.
        now = drop.landsAtMillis
        assertEquals(ItemOutcome.LOOTED, g.handle(ann, UseItem("FENVIZO:LOOT:${drop.id}")).item())
        assertTrue(g.tick().state().drops.isEmpty())
    }
}
