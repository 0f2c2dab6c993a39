package de.fenvizo.server

import de.fenvizo.shared.ClientEvent
import de.fenvizo.shared.ClientMessage
import de.fenvizo.shared.EndReason
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.GunId
import de.fenvizo.shared.Phase
import de.fenvizo.shared.ServerMessage
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.runBlocking
import de.fenvizo.shared.ClientMessage.UseItem
import de.fenvizo.shared.GameStats
import de.fenvizo.shared.MapLibrary
import de.fenvizo.shared.MapPoi
import de.fenvizo.shared.PlayingField
import de.fenvizo.shared.ProfileId
import de.fenvizo.shared.RejectReason
import de.fenvizo.shared.TeamId
import de.fenvizo.shared.VoiceFrames
import de.fenvizo.shared.fenviZoJson
import de.fenvizo.stats.PlayerRatings
import de.fenvizo.stats.StatsExport
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.http.HttpStatusCode
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** The server's jobs, end to end over the websocket on 127.0.0.1. */
class ServerJobsTest {
    private val hosts = mutableListOf<TestHost>()
    /**
     * lazy, so tests that build their own hosts never open the default one.
     */
    private val host by lazy { start(TestHost()) }
    private val ffa = GameProfile("test", "ffa")
    /**
     * One temporary folder per test instance, holding the stats and admin files and map tiles;
     * stop() deletes it.
     */
    private val dir = createTempDirectory("fenvizo").toFile()

    private fun start(h: TestHost) = h.also { hosts += it }

    @After
    fun stop() {
        // Closes every host created through start, the lazy default included if it was used.
        hosts.forEach(TestHost::close)
        dir.deleteRecursively()
    }

    /** ann (gun 1, team 0 in team games) and bob (gun 2, team 1) in [h]'s lobby. */
    private suspend fun lobby(h: TestHost = host): Pair<Peer, Peer> =
        h.join("ann").also { it.await<ServerMessage.Lobby>() } to h.join("bob").also { it.await<ServerMessage.Lobby>() }

    private fun hit(seq: Long, shooter: Int) = ClientMessage.Report(listOf(ClientEvent.Hit(seq, 0, shooter, 0, 1)))
    private fun poi(code: String) = MapPoi("FENVIZO:$code", 48.0, 11.0)

    /**
     * Waits for bob's GameStarted, so the game is running for both peers before the test goes on.
     */
    private suspend fun started(): Pair<Peer, Peer> {
        val (ann, bob) = lobby()
        ann.send(ClientMessage.StartGame(ffa))
        bob.await<ServerMessage.GameStarted>()
        return ann to bob
    }

    @Test
    fun rootAnswersWithTheGameId() = runBlocking {
        // The root path answers with plain text naming the game id.
        assertEquals("FenviZo game server g1", host.http.get("http://127.0.0.1:${host.port}/").bodyAsText())
    }

    @Test
    fun helloIsWelcomedIntoTheLobby() = runBlocking {
        val ann = host.join("ann")
        val welcome = ann.await<ServerMessage.Welcome>()
        assertEquals("g1", welcome.gameId)
        assertEquals(GunId(1), welcome.gunId)
        val lobby = ann.await<ServerMessage.Lobby>()
        assertEquals(Phase.LOBBY, lobby.phase)
        assertEquals(listOf("ann"), lobby.players.map { it.name })
    }

    @Test
    fun startGameSendsGameStartedAndState() = runBlocking {
        val ann = host.join("ann")
        ann.await<ServerMessage.Lobby>()
        ann.send(ClientMessage.StartGame(ffa))
        val started = ann.await<ServerMessage.GameStarted>()
        // ffa's default duration is 600 000 ms, ten minutes.
        assertEquals(600_000L, started.endMillis - started.startMillis)
        val state = ann.await<ServerMessage.State>()
        // ann is alone, at full health 100.
        assertEquals(listOf(GunId(1) to 100), state.players.map { it.gunId to it.health })
    }

    @Test
    fun hitReportIsAckedAndTheVictimLosesHealth() = runBlocking {
        val (_, bob) = started()
        bob.send(ClientMessage.Report(listOf(ClientEvent.Hit(1, 0, shooterGunId = 1, weaponId = 0, sensors = 1))))
        assertEquals(1L, bob.await<ServerMessage.Ack>().upToClientSeq)
        // States come on the server's own schedule, so the test waits for the one showing bob at
        // 75; the trailing Unit makes runBlocking return Unit, as JUnit 4 test methods must return
        // void.
        bob.await<ServerMessage.State> { s -> s.players.any { it.gunId == GunId(2) && it.health == 75 } }
        Unit
    }

    @Test
    fun endGameSendsGameEndedWithStats() = runBlocking {
        val (ann, bob) = started()
        bob.send(ClientMessage.Report(listOf(ClientEvent.Hit(1, 0, shooterGunId = 1, weaponId = 0, sensors = 1))))
        bob.await<ServerMessage.Ack>()
        ann.send(ClientMessage.EndGame)
        val ended = bob.await<ServerMessage.GameEnded>()
        assertEquals(EndReason.ENDED_BY_HOST, ended.reason)
        val stats = checkNotNull(ended.stats)
        // ann landed the one hit, and bob took its 25 damage.
        assertEquals(listOf("ann" to 1, "bob" to 0), stats.players.map { it.name to it.hitsLanded })
        assertEquals(25, stats.players.single { it.name == "bob" }.damageTaken)
    }

    @Test
    fun everyModeRunsFromStartGameToGameEndedWithItsWinner() = runBlocking {
        // The first host's server is g1, and nextGame increments before use, so later lobbies get
        // g2, g3 and so on.
        var games = 1
        val (ann, bob) = lobby(start(TestHost(nextGame = { GameServer("g${++games}", System::currentTimeMillis) })))
        // bob reports a hit from gun 1; with damagePerHit 100 this kills him.
        val kill: suspend () -> Unit = { bob.send(hit(1, 1)) }
        // Each entry holds a profile, the actions that should end its game, and the expected
        // winner text.
        val modes = listOf<Triple<GameProfile, suspend () -> Unit, String>>(
            Triple(GameProfile("x", "ffa", killLimit = 1, damagePerHit = 100), kill, "ann"),
            Triple(GameProfile("x", "tdm", killLimit = 1, damagePerHit = 100), kill, "team 0"),
            Triple(GameProfile("x", "elim", tickets = 1, damagePerHit = 100), {
                kill()
                // Waits until bob has respawned, alive with one death, so the second hit meets a
                // live player.
                bob.await<ServerMessage.State> { s -> s.players.any { it.gunId == GunId(2) && it.alive && it.deaths == 1 } }
                // Seq 2, because seq 1 was already acknowledged in this game.
                bob.send(hit(2, 1))
            }, "team 0"),
            Triple(GameProfile("x", "br", damagePerHit = 100), kill, "ann"),
            Triple(GameProfile("x", "dom", scoreToWin = 1, pois = listOf(poi("CP:ALPHA"))), { ann.send(UseItem("FENVIZO:CP:ALPHA")) }, "team 0"),
            Triple(GameProfile("x", "assault", captureSeconds = 1, pois = listOf(poi("CP:ALPHA"), poi("CP:BRAVO"))),
                { ann.send(UseItem("FENVIZO:CP:BRAVO")) }, "team 0"),
            Triple(GameProfile("x", "ctf", flagCaptures = 1, pois = listOf(poi("BASE:1"), poi("BASE:2"))),
                { ann.send(UseItem("FENVIZO:BASE:2")); ann.send(UseItem("FENVIZO:BASE:1")) }, "team 0"),
            Triple(GameProfile("x", "rm", headStartSeconds = 0, damagePerHit = 100, runnerHealthPercent = 100),
                { ann.send(hit(1, 2)) }, "team 1"),
        )
        // For each mode, the loop sets the profile, puts ann in team 0, starts, plays, and waits
        // for GameEnded at both peers. Then it opens the next lobby and waits for bob's Welcome,
        // so each game runs on a fresh server.
        val winners = modes.map { (profile, play, _) ->
            ann.send(ClientMessage.SetProfile(profile))
            ann.send(ClientMessage.SetTeam(ProfileId("ann"), TeamId(0))) // the runner in rm
            ann.send(ClientMessage.StartGame(profile))
            bob.await<ServerMessage.GameStarted>()
            play()
            val ended = ann.await<ServerMessage.GameEnded>()
            bob.await<ServerMessage.GameEnded>()
            ann.send(ClientMessage.OpenLobby)
            bob.await<ServerMessage.Welcome>()
            // The winner is written as "team N" when the game has a winner team, otherwise as the
            // stats winner's name.
            profile.modeId to (ended.winnerTeam?.let { "team ${it.value}" } ?: ended.stats?.winner?.name)
        }
        assertEquals(modes.map { it.first.modeId to it.third }, winners)
    }

    @Test
    fun startGameIsRejectedWithItsReason() = runBlocking {
        val ann = host.join("ann").also { it.await<ServerMessage.Lobby>() }
        suspend fun start(p: GameProfile) = ann.send(ClientMessage.StartGame(p))
        suspend fun rejected(p: GameProfile) = start(p).let { ann.await<ServerMessage.Rejected>().let { it.reason to it.detail } }
        // The detail is empty except for MAP_INCOMPLETE, which names what is missing.
        assertEquals(RejectReason.TOO_FEW_PLAYERS to "", rejected(GameProfile("x", "br")))
        assertEquals(RejectReason.MAP_INCOMPLETE to "MissingControlPoints(names=[ALPHA])",
            rejected(GameProfile("x", "assault", pois = listOf(poi("CP:BRAVO")))))
        assertEquals(RejectReason.NEEDS_RUNNER to "", rejected(GameProfile("x", "rm")))
        // ffa starts, so the next start is WRONG_PHASE.
        start(ffa)
        assertEquals(RejectReason.WRONG_PHASE to "", rejected(ffa))
    }

    @Test
    fun adminsClaimRotateAndRemoveWithTheRosterBesideTheStats() = runBlocking {
        // As Main builds it with --admins: both stores in one folder.
        val stats = JsonFileHostStatsStore(File(dir, "host-stats.json"))
        val roster = JsonFileAdminStore(File(dir, "admins.json"))
        // requireAdmin, so only admins and the game master may control the game.
        val h = start(TestHost(GameServer("g1", System::currentTimeMillis, hostStats = stats, adminStore = roster, requireAdmin = true)))
        val code = roster.load().code
        val gm = h.join("gm", gameMaster = true)
        // A game master gets no gun and receives the current admin code on joining.
        assertNull(gm.await<ServerMessage.Welcome>().gunId)
        assertEquals(code, gm.await<ServerMessage.AdminCode>().code)
        val bob = h.join("bob").also { it.await<ServerMessage.Lobby>() }
        bob.send(ClientMessage.StartGame(ffa))
        assertEquals(RejectReason.NOT_HOST, bob.await<ServerMessage.Rejected>().reason)
        // A code that cannot match: the real one plus one, wrapped to six digits, so 999999
        // becomes 000000.
        bob.send(ClientMessage.ClaimAdmin(((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0')))
        assertFalse(bob.await<ServerMessage.AdminClaim>().granted)
        bob.send(ClientMessage.ClaimAdmin(code))
        assertTrue(bob.await<ServerMessage.AdminClaim>().granted)
        // A granted claim is written to the roster file.
        assertEquals(setOf(ProfileId("bob")), roster.load().players)

        bob.send(ClientMessage.NewAdminCode)
        // A rotated code reaches both bob and the game master and is stored.
        val rotated = bob.await<ServerMessage.AdminCode> { it.code != code }.code
        assertEquals(rotated, gm.await<ServerMessage.AdminCode> { it.code != code }.code)
        assertEquals(rotated, roster.load().code)

        gm.send(ClientMessage.RemoveAdmin(ProfileId("bob")))
        // bob waits for a Lobby with no admin; he is the only entry in players, since the game
        // master is not listed there.
        assertFalse(bob.await<ServerMessage.Lobby> { l -> l.players.none { it.admin } }.players.single().admin)
        bob.send(ClientMessage.StartGame(ffa))
        assertEquals(RejectReason.NOT_HOST, bob.await<ServerMessage.Rejected>().reason)
        // The removal is written to the roster file as well.
        assertEquals(emptySet<ProfileId>(), roster.load().players)
    }

    @Test
    fun aRankedGameGoesIntoTheStatsFileAndMovesTheRatings() = runBlocking {
        val stats = JsonFileHostStatsStore(File(dir, "host-stats.json"))
        var games = 0
        // Every server shares one stats file, so the next lobby's server reads the game just
        // stored.
        val newGame = { GameServer("g${++games}", System::currentTimeMillis, hostStats = stats) }
        val h = start(TestHost(newGame(), nextGame = newGame))
        val (ann, bob) = lobby(h)
        ann.send(ClientMessage.StartGame(ffa.copy(ranked = true, killLimit = 1, damagePerHit = 100)))
        bob.await<ServerMessage.GameStarted>()
        bob.send(hit(1, 1))
        val ended = checkNotNull(ann.await<ServerMessage.GameEnded>().stats)
        // Exactly one game is stored, matching the GameEnded stats.
        val stored = stats.load().games.single()
        assertEquals(ended.gameId to ended.players, stored.gameId to stored.players)
        // The next lobby reads the ratings back from the file.
        ann.send(ClientMessage.OpenLobby)
        // Waits for the Lobby that lists both players.
        val ratings = ann.await<ServerMessage.Lobby> { it.players.size == 2 }.players.associate { it.name to it.rating?.mu }
        assertEquals(PlayerRatings.records(stats.load()).values.associate { it.name to it.rating.mu }, ratings)
        // The ratings shown equal those PlayerRatings computes from the file: ann above 25, bob
        // below.
        assertTrue(ratings.getValue("ann")!! > 25.0 && ratings.getValue("bob")!! < 25.0)

        // The JSON export decodes back to the stored game.
        assertEquals(stored, fenviZoJson.decodeFromString(GameStats.serializer(), StatsExport.json(stored)))
        // Skips the header and compares the first eight CSV columns of the two player rows.
        assertEquals(listOf("1,ann,1,,1,0,0,1", "2,bob,2,,0,1,0,0"), StatsExport.csv(stored).lines().drop(1).take(2).map { it.split(",").take(8).joinToString(",") })
    }

    @Test
    fun voiceGoesToTheTeamInARunningTeamGameAndToAllFromTheGameMaster() = runBlocking {
        // The game master joins before ann and bob, so their gun numbers stay 1 and 2.
        val gm = host.join("gm", gameMaster = true).also { it.await<ServerMessage.Lobby>() }
        val (ann, bob) = lobby()
        // cy joins third and lands in team 0 with ann.
        host.join("cy").await<ServerMessage.Lobby>()
        ann.send(ClientMessage.StartGame(GameProfile("x", "tdm"))) // ann and cy team 0, bob team 1
        ann.await<ServerMessage.GameStarted>()
        // One voice socket per participant, opened after the start.
        val sockets = listOf("ann", "bob", "cy", "gm").associateWith { host.voice(it) }
        ann.send(ClientMessage.Talk(true))
        // Waits until the server reports ann as talking before sending voice.
        ann.await<ServerMessage.Voice> { it.talkers.isNotEmpty() }
        assertEquals(1, heard(sockets.getValue("ann"), sockets.getValue("cy")))
        assertEquals(1, heard(sockets.getValue("ann"), sockets.getValue("gm")))
        gm.send(ClientMessage.Talk(true, all = true))
        bob.await<ServerMessage.Voice> { v -> v.talkers.any { it.all } }
        // The first frame bob hears is the game master's: ann's team talk never reached him.
        assertEquals(VoiceFrames.GAME_MASTER, heard(sockets.getValue("gm"), sockets.getValue("bob")))
    }

    /** Speaks into [mic] until [ear] hears a frame; the speaker number it carries. */
    private suspend fun heard(mic: DefaultClientWebSocketSession, ear: DefaultClientWebSocketSession): Int = coroutineScope {
        // Sends a one-byte frame with a rising sequence number every 50 ms until ear receives
        // anything.
        val speaking = launch { var seq = 0; while (true) { mic.send(Frame.Binary(true, VoiceFrames.toServer(seq++, byteArrayOf(7)))); delay(50) } }
        // No frame within 5 s fails the test; anything other than a binary frame fails the cast.
        val frame = withTimeout(5_000) { ear.incoming.receive() as Frame.Binary }
        speaking.cancel()
        // The frame's speaker number tells whose voice was routed to ear.
        checkNotNull(VoiceFrames.fromServer(frame.readBytes())).speaker
    }

    @Test
    fun openLobbyMovesEveryoneOnSyncLibraryBroadcastsAndMapServesTheMapDirectory() = runBlocking {
        // A tile in the temporary folder, served at /map/tiles/1.txt by the host given mapDir.
        File(dir, "tiles").mkdirs()
        File(dir, "tiles/1.txt").writeText("tile")
        val h = start(TestHost(mapDir = dir, nextGame = { GameServer("g2", System::currentTimeMillis) }))
        val (ann, bob) = lobby(h)
        ann.send(ClientMessage.StartGame(ffa))
        ann.send(ClientMessage.OpenLobby)
        // OpenLobby while the game runs is refused as NOT_HOST.
        assertEquals(RejectReason.NOT_HOST, ann.await<ServerMessage.Rejected>().reason)
        ann.send(ClientMessage.EndGame)
        bob.await<ServerMessage.GameEnded>()
        ann.send(ClientMessage.OpenLobby)
        // OpenLobby after the end moves bob into the next server, g2, and the last profile carries
        // over.
        assertEquals("g2", bob.await<ServerMessage.Welcome>().gameId)
        assertEquals(ffa, bob.await<ServerMessage.Lobby> { it.profile != null }.profile)

        val library = MapLibrary(listOf(PlayingField("f1", "Park", updatedAtMillis = 5)))
        bob.send(ClientMessage.SyncLibrary(library))
        // A library synced by bob reaches ann.
        assertEquals(library, ann.await<ServerMessage.Library>().library)

        assertEquals("tile", h.http.get("http://127.0.0.1:${h.port}/map/tiles/1.txt").bodyAsText())
        // The default host, built without mapDir, answers 404 for the same path.
        assertEquals(HttpStatusCode.NotFound, host.http.get("http://127.0.0.1:${host.port}/map/tiles/1.txt").status)
    }
}
