/*
 * Drives GameServer directly, with no network, through join, handle and tick, and checks the
 * Outgoing lists they return. The rules covered are joining, hit reports, starting and ending,
 * team splits, statistics, admin codes, stored files, voice routes and library sync. Time comes
 * from the mutable now field, passed in as the clock, so a test moves time by adding to it and
 * then calls tick to let timed rules fire. The extension helpers pick one kind of ServerMessage
 * out of an answer; their single() calls fail the test when there is not exactly one.
 */
package de.fenvizo.server

import de.fenvizo.shared.ClientEvent
import de.fenvizo.shared.ClientMessage
import de.fenvizo.shared.ClientMessage.EndGame
import de.fenvizo.shared.ClientMessage.StartGame
import de.fenvizo.shared.EndReason
import de.fenvizo.shared.GameEvent
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.GunId
import de.fenvizo.shared.HostStats
import de.fenvizo.shared.MapLibrary
import de.fenvizo.shared.MapPoi
import de.fenvizo.shared.PlayingField
import de.fenvizo.shared.ProfileId
import de.fenvizo.shared.RejectReason
import de.fenvizo.shared.ServerMessage
import de.fenvizo.shared.TeamId
import de.fenvizo.stats.GameStatistics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import kotlin.io.path.createTempDirectory

/** The rules the server's jobs rest on: joining, reporting, starting and ending, driven on a fake clock. */
class GameServerRulesTest {
    /**
     * The fake clock read by every GameServer built here; tests add to it before calling tick().
     */
    private var now = 1_000_000L
    private val ann = ProfileId("ann")
    private val bob = ProfileId("bob")
    private val ffa = GameProfile("test", "ffa")

    /**
     * Each call builds a fresh server with game id g on the fake clock; stats default to an
     * in-memory store, so nothing is written to disk.
     */
    private fun game(requireAdmin: Boolean = false, stats: HostStatsStore = InMemoryHostStatsStore()) =
        GameServer("g", { now }, hostStats = stats, requireAdmin = requireAdmin)

    /**
     * Schema 1 is the version join accepts; schema 2 is refused in the first test.
     */
    private fun hello(name: String, schema: Int = 1, gameMaster: Boolean = false) =
        ClientMessage.Hello(schema, ProfileId(name), name, "test", gameMaster)

    /**
     * A report holding one Hit with sequence number seq from the gun numbered shooter; the other
     * fields stay fixed.
     */
    private fun hit(seq: Long, shooter: Int) = ClientMessage.Report(listOf(ClientEvent.Hit(seq, 0, shooter, 0, 1)))

    /**
     * ann joins first and gets gun 1, bob gets gun 2, which the gun numbers in the tests below
     * rely on.
     */
    private fun two(): GameServer = game().apply { join(hello("ann")); join(hello("bob")) }

    private fun List<Outgoing>.messages() = map { it.message }
    /**
     * single() fails the test unless the answer holds exactly one Rejected.
     */
    private fun List<Outgoing>.reason() = messages().filterIsInstance<ServerMessage.Rejected>().single().reason
    private fun List<Outgoing>.ended() = messages().filterIsInstance<ServerMessage.GameEnded>().single()
    private fun List<Outgoing>.startedGame() = messages().any { it is ServerMessage.GameStarted }

    @Test
    fun joinRejectsWrongSchemaRemoteGameMasterAndFullGame() {
        val g = game()
        assertEquals(RejectReason.SCHEMA_VERSION, g.join(hello("ann", schema = 2)).reason())
        // A game master is refused as NOT_HOST when joining with local = false.
        assertEquals(RejectReason.NOT_HOST, g.join(hello("gm", gameMaster = true), local = false).reason())
        // After these 63 accepted joins, a new profile is refused as GAME_FULL.
        repeat(63) { g.join(hello("p$it")) }
        assertEquals(RejectReason.GAME_FULL, g.join(hello("late")).reason())
        // A returning profile keeps its gun even in a full game.
        val again = g.join(hello("p0")).messages().filterIsInstance<ServerMessage.Welcome>().single()
        // p0 was the first player accepted, so its gun is 1.
        assertEquals(GunId(1), again.gunId)
    }

    @Test
    fun reportsCountOnlyOnceOnlyWhileRunningAndNeverFromOwnOrUnknownGuns() {
        val g = two()
        // Before the start, a report is still acknowledged up to its seq, but the final health
        // shows it did no damage.
        assertEquals(listOf(ServerMessage.Ack(1)), g.handle(bob, hit(1, 1)).messages())
        // After the start only one report lowers bob's health. Seq 1 was already acknowledged
        // before the start, the second seq 2 is a repeat, seq 3 names bob's own gun 2, and seq 4
        // names gun 9, which no player holds. The one counted hit, seq 2, takes bob from 100 to
        // 75.
        g.handle(ann, StartGame(ffa))
        g.handle(bob, hit(1, 1))
        g.handle(bob, hit(2, 1))
        g.handle(bob, hit(2, 1))
        g.handle(bob, hit(3, 2))
        // Even an ignored report is acknowledged up to its seq.
        assertEquals(ServerMessage.Ack(4), g.handle(bob, hit(4, 9)).messages().last())
        val ended = g.handle(ann, EndGame).ended()
        assertEquals(75, ended.scoreboard.single { it.gunId == GunId(2) }.health)
    }

    @Test
    fun startRejectsUnknownModeMissingPlayersOrMapRunningGameAndNonControllers() {
        val g = game().apply { join(hello("ann")) }
        // An unknown mode id is refused as WRONG_PHASE.
        assertEquals(RejectReason.WRONG_PHASE, g.handle(ann, StartGame(GameProfile("x", "nope"))).reason())
        // br needs more than the one player present; ctf with no bases on the map is refused as
        // MAP_INCOMPLETE.
        assertEquals(RejectReason.TOO_FEW_PLAYERS, g.handle(ann, StartGame(GameProfile("x", "br"))).reason())
        assertEquals(RejectReason.MAP_INCOMPLETE, g.handle(ann, StartGame(GameProfile("x", "ctf"))).reason())
        assertTrue(g.handle(ann, StartGame(ffa)).startedGame())
        // Once a game runs, a second start is WRONG_PHASE.
        assertEquals(RejectReason.WRONG_PHASE, g.handle(ann, StartGame(ffa)).reason())

        // With requireAdmin, a plain player may not start a game, but a game master who joined
        // locally may.
        val locked = game(requireAdmin = true).apply { join(hello("ann")) }
        assertEquals(RejectReason.NOT_HOST, locked.handle(ann, StartGame(ffa)).reason())
        locked.join(hello("gm", gameMaster = true), local = true)
        assertTrue(locked.handle(ProfileId("gm"), StartGame(ffa)).startedGame())
    }

    @Test
    fun countdownStartsOnTheTickAndEndGameCancelsIt() {
        val g = game().apply { join(hello("ann")) }
        val counted = ffa.copy(startCountdownSeconds = 3)
        // With a countdown, StartGame ends with GunControl(true) and does not start the game yet.
        assertEquals(ServerMessage.GunControl(true), g.handle(ann, StartGame(counted)).messages().last())
        // EndGame during the countdown sends GunControl(false, 30) and cancels it, so the tick 3 s
        // later starts nothing.
        assertTrue(g.handle(ann, EndGame).messages().contains(ServerMessage.GunControl(false, 30)))
        now += 3_000
        assertFalse(g.tick().startedGame())
        // A second 3 s countdown starts here: the tick at 2 999 ms still waits, and the one at
        // exactly 3 000 ms starts the game.
        g.handle(ann, StartGame(counted))
        now += 2_999
        assertFalse(g.tick().startedGame())
        now += 1
        assertTrue(g.tick().startedGame())
    }

    @Test
    fun teamModesSplitPlayersAndEliminationStartsWithTickets() {
        for (mode in listOf("tdm", "elim")) {
            // In both team modes, two players split into teams 0 and 1 in join order; only elim
            // fills in tickets, 4 per team here.
            val state = two().handle(ann, StartGame(GameProfile("x", mode, tickets = 4)))
                .messages().filterIsInstance<ServerMessage.State>().single()
            assertEquals(listOf(TeamId(0), TeamId(1)), state.players.map { it.team })
            assertEquals(if (mode == "elim") listOf(4, 4) else listOf(null, null), state.teamScores.map { it.tickets })
        }
    }

    @Test
    fun killLimitEndsTheGameAndRankedGamesAreRated() {
        val store = InMemoryHostStatsStore()
        val g = game(stats = store).apply { join(hello("ann")); join(hello("bob")) }
        // killLimit 1 with damagePerHit 100 makes bob's first hit a kill that ends the game inside
        // handle itself, with no tick.
        g.handle(ann, StartGame(ffa.copy(killLimit = 1, damagePerHit = 100, ranked = true)))
        val ended = g.handle(bob, hit(1, 1)).ended()
        assertEquals(EndReason.WIN_CONDITION, ended.reason)
        val stats = checkNotNull(ended.stats)
        assertEquals("ann", stats.winner?.name)
        assertEquals(listOf(1 to 0, 0 to 1), stats.players.map { it.kills to it.deaths })
        assertEquals(1, stats.timeline.size)
        val annRating = stats.ratings.single { it.profileId == ann }
        // ann won, so her rating mean rises, and the finished ranked game is the only game in the
        // store.
        assertTrue(annRating.after.mu > annRating.before.mu)
        assertEquals(listOf(stats.gameId), store.load().games.map { it.gameId })
    }

    @Test
    fun theGameEndsWhenTimeIsUp() {
        val g = game().apply { join(hello("ann")) }
        // A 1 s game started at the current fake time: the tick at 999 ms still runs it, and the
        // one at 1 000 ms ends it as TIME_UP.
        g.handle(ann, StartGame(ffa.copy(durationSeconds = 1)))
        now += 999
        assertTrue(g.tick().none { it.message is ServerMessage.GameEnded })
        now += 1
        assertEquals(EndReason.TIME_UP, g.tick().ended().reason)
    }

    @Test
    fun statisticsCountNoKillForTeamKillsOrSuicidesAndOnlyTheLastGame() {
        val p = GameProfile("x", "tdm")
        fun joined(seq: Long, name: String, gun: Int) = GameEvent.PlayerJoined("g", seq, 0, ProfileId(name), name, GunId(gun))
        // Two games in one event list: only the second, started at 100 and ended at 500, counts,
        // and gun 3's death at 50 in the first game is ignored.
        val events = listOf(
            joined(1, "ann", 1), joined(2, "bob", 2), joined(3, "cy", 3),
            GameEvent.GameStarted("g", 4, 0, p),
            GameEvent.Died("g", 5, 50, GunId(3), GunId(1)),
            GameEvent.GameEnded("g", 6, 60, EndReason.TIME_UP),
            GameEvent.GameStarted("g", 7, 100, p),
            GameEvent.Died("g", 8, 200, target = GunId(2), killer = GunId(1)),
            GameEvent.Died("g", 9, 300, target = GunId(3), killer = GunId(3)),
            GameEvent.Died("g", 10, 400, target = GunId(3), killer = GunId(1)),
            GameEvent.GameEnded("g", 11, 500, EndReason.TIME_UP),
        )
        // ann and bob share team 0, so ann killing bob is a team kill; gun 3 killing itself is a
        // suicide.
        val teams = mapOf(GunId(1) to TeamId(0), GunId(2) to TeamId(0), GunId(3) to TeamId(1))
        val stats = checkNotNull(GameStatistics.compute(events, teams, TeamId(0)))
        // Neither a team kill nor a suicide gives a kill. ann gets 1 kill, for killing cy; bob
        // gets 1 death; cy gets 2 deaths.
        assertEquals(listOf("ann" to (1 to 0), "bob" to (0 to 1), "cy" to (0 to 2)),
            stats.players.map { it.name to (it.kills to it.deaths) })
        // Timeline offsets are measured from the start at 100: the deaths at 200, 300 and 400
        // become 100, 200 and 300, and the duration is 500 − 100 = 400.
        assertEquals(listOf(100L, 200L, 300L), stats.timeline.map { it.offsetMillis })
        assertEquals(400L, stats.durationMillis)
    }

    @Test
    fun startNamesWhatTheMapLacksForTheMode() {
        val g = two()
        // detail returns the Rejected detail for a mode with a given set of POI codes, or null
        // when the start was not rejected.
        fun detail(mode: String, vararg codes: String, teams: Int = 2) = g.handle(ann, StartGame(GameProfile("x", mode, teams = teams,
            pois = codes.map { MapPoi("FENVIZO:$it", 48.0, 11.0) }))).messages().filterIsInstance<ServerMessage.Rejected>().singleOrNull()?.detail
        // With no POIs at all, dom reports NoMap instead of listing missing points.
        assertEquals("NoMap", detail("dom"))
        // dom with only BRAVO lacks ALPHA, and assault with only ALPHA lacks BRAVO.
        assertEquals("MissingControlPoints(names=[ALPHA])", detail("dom", "CP:BRAVO"))
        assertEquals("MissingControlPoints(names=[BRAVO])", detail("assault", "CP:ALPHA"))
        // With three teams, only the base for team 3 is missing.
        assertEquals("MissingBases(teams=[3])", detail("ctf", "BASE:1", "BASE:2", teams = 3))
        // A battle royale without a field still starts.
        assertNull(detail("br"))
    }

    @Test
    fun adminCodeLocksAfterFiveWrongTriesAndOnlyControllersRotateOrRemove() {
        val store = InMemoryAdminStore()
        val g = GameServer("g", { now }, adminStore = store, requireAdmin = true).apply { join(hello("ann")); join(hello("bob")) }
        val code = store.load().code
        fun claim(who: ProfileId, c: String) = g.handle(who, ClientMessage.ClaimAdmin(c)).messages()
            .filterIsInstance<ServerMessage.AdminClaim>().single().granted
        // bob spends all MAX_ADMIN_TRIES on wrong codes, after which even the right code is
        // refused for him.
        repeat(GameServer.MAX_ADMIN_TRIES) { assertFalse(claim(bob, code.reversed() + "x")) }
        assertFalse(claim(bob, code))
        // ann has not tried yet, so her claim succeeds, and the spaces around her code are
        // ignored.
        assertTrue(claim(ann, " $code "))
        // Without admin rights, bob may neither rotate the code nor remove an admin.
        assertEquals(RejectReason.NOT_HOST, g.handle(bob, ClientMessage.NewAdminCode).reason())
        assertEquals(RejectReason.NOT_HOST, g.handle(bob, ClientMessage.RemoveAdmin(ann)).reason())
        val rotated = g.handle(ann, ClientMessage.NewAdminCode)
        // The new code goes to ann alone, and it is the code now held in the store.
        assertEquals(listOf(Recipient.Player(ann) to ServerMessage.AdminCode(store.load().code)), rotated.map { it.to to it.message })
        // ann removes herself and so loses the right to start a game.
        g.handle(ann, ClientMessage.RemoveAdmin(ann))
        assertEquals(RejectReason.NOT_HOST, g.handle(ann, StartGame(ffa)).reason())
    }

    @Test
    fun storesStartFreshFromUnreadableFiles() {
        val dir = createTempDirectory("fenvizo").toFile()
        // Each store is given a file that is not valid JSON.
        val admins = File(dir, "admins.json").apply { writeText("{broken") }
        // An unreadable roster starts empty.
        assertEquals(emptySet<ProfileId>(), JsonFileAdminStore(admins).load().players)
        // Two loads of the broken file give equal results, code included.
        assertEquals(JsonFileAdminStore(admins).load(), JsonFileAdminStore(admins).load())
        File(dir, "host-stats.json").writeText("{broken")
        // An unreadable stats file loads as a default HostStats.
        assertEquals(HostStats(), JsonFileHostStatsStore(File(dir, "host-stats.json")).load())
        for (name in listOf("admins.json", "host-stats.json")) {
            // Each store keeps exactly one backup named after its file with a .broken- suffix,
            // holding the original text.
            assertEquals(listOf("{broken"), dir.listFiles()!!.filter { it.name.startsWith("$name.broken-") }.map { it.readText() })
        }
        dir.deleteRecursively()
    }

    @Test
    fun talkOpensOneChannelInTheLobbyTeamChannelsInATeamGameAndEndsAfterThirtySeconds() {
        val g = two().apply { join(hello("cy")); join(hello("gm", gameMaster = true)) }
        val (cy, gm) = ProfileId("cy") to ProfileId("gm")
        fun talk(who: ProfileId, all: Boolean = false) = g.handle(who, ClientMessage.Talk(true, all))
        fun routes() = g.voiceRoutes().map { (who, route) -> who.value to route.listeners.map { it.value }.toSet() }.toMap()
        talk(ann); talk(bob)
        // In the lobby there is one talk channel: ann spoke first and holds it, so bob gets no
        // route; ann reaches every other participant, game master included.
        assertEquals(mapOf("ann" to setOf("bob", "cy", "gm")), routes())
        g.handle(ann, ClientMessage.Talk(false))
        g.handle(ann, StartGame(GameProfile("x", "tdm"))) // ann and cy team 0, bob team 1
        talk(ann); talk(bob); talk(cy); talk(bob, all = true)
        // In tdm, a talker reaches their team mates plus the game master. ann reaches cy and gm;
        // bob, alone in team 1, reaches only gm, even when asking for all. cy gets no route while
        // ann holds team 0's channel.
        assertEquals(mapOf("ann" to setOf("cy", "gm"), "bob" to setOf("gm")), routes())
        // More than 30 s after the talks began, the tick closes every route.
        now += 30_001
        g.tick()
        assertEquals(emptyMap<String, Set<String>>(), routes())
        talk(gm, all = true)
        // The game master's all = true reaches every player.
        assertEquals(mapOf("gm" to setOf("ann", "bob", "cy")), routes())
    }

    @Test
    fun syncLibraryBroadcastsOnlyNewerEntriesAndTheLobbyReopensOnlyAfterTheEnd() {
        val g = two()
        val old = MapLibrary(listOf(PlayingField("f", "Park", updatedAtMillis = 1)))
        val new = MapLibrary(listOf(PlayingField("f", "Wood", updatedAtMillis = 2)))
        fun sync(who: ProfileId, library: MapLibrary) = g.handle(who, ClientMessage.SyncLibrary(library)).map { it.to to it.message }
        // The first library sent is broadcast to all.
        assertEquals(listOf(Recipient.All to ServerMessage.Library(new)), sync(ann, new))
        // An older copy changes nothing: only its sender hears the current library.
        assertEquals(listOf(Recipient.Player(bob) to ServerMessage.Library(new)), sync(bob, old))
        // Sending the same version again produces no messages.
        assertEquals(emptyList<Any>(), sync(bob, new))
        g.handle(ann, StartGame(ffa))
        // The lobby may not be reopened while a game runs, only after it has ended.
        assertFalse(g.mayOpenLobby(ann))
        g.handle(ann, EndGame)
        assertTrue(g.mayOpenLobby(ann))
    }
}
