package de.fenvizo.game

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaFormat
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import de.fenvizo.client.ConnectionStatus
import de.fenvizo.client.GameClient
import de.fenvizo.client.SoftwareOpusEncoder
import de.fenvizo.client.VoiceLink
import de.fenvizo.game.TestApp.Companion.LOOPBACK
import de.fenvizo.game.TestApp.Companion.until
import de.fenvizo.shared.EndReason
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.GameStats
import de.fenvizo.shared.GeoPoint
import de.fenvizo.shared.ItemOutcome
import de.fenvizo.shared.MapInfo
import de.fenvizo.shared.MapLibrary
import de.fenvizo.shared.Phase
import de.fenvizo.shared.PlayingField
import de.fenvizo.shared.ProfileId
import de.fenvizo.shared.RejectReason
import de.fenvizo.shared.fenviZoJson
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GameJobsTest {
    private val app = TestApp()
    private val game = app.game

    /** Another phone's game server. */
    private val other = GameHost(app.context, app.offlineMap)

    @After
    fun tearDown() {
        app.close()
        other.stop()
    }

    private fun nsd() = shadowOf(app.context.getSystemService(NsdManager::class.java))

    /** The announcement as NSD holds it. */
    private fun advertised(name: String): NsdServiceInfo = nsd().let {
        it.getRegisteredServiceInfo(it.getRegistrationListener(NsdServiceInfo().apply {
            serviceName = "FenviZo $name"
            serviceType = "_fenvizo._tcp"
        }))!!
    }

    @Test
    fun hostsAGameAsGameMaster() {
        game.host(" Anna ", play = false)
        until("welcomed") { game.state.value.welcomed }
        val state = game.state.value
        assertTrue(app.host.isRunning && state.hosting && state.gameMaster && state.isHost)
        assertEquals(ConnectionStatus.CONNECTED, state.status)
        assertEquals(LOOPBACK, state.serverHost)
        assertTrue(game.serverOnly.value)
        assertEquals(8765, advertised("Anna").port)
        // The screen stays on for a game master, until the game is left.
        until("profile") { game.state.value.profile != null }
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        game.leave()
        until("left") { !app.host.isRunning && !ShadowPowerManager.getLatestWakeLock().isHeld }
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun aTabletHostsOnStart() {
        until("hosting") { game.state.value.welcomed }
        assertTrue(game.state.value.gameMaster && app.host.isRunning && game.serverOnly.value)
    }

    @Test
    fun hostingFailsWhileThePortIsTaken() {
        other.start(ProfileId("host"), 8765)
        game.host("Anna", play = true)
        until("failed") { game.state.value.hostError != null }
        assertTrue(!game.state.value.joined && !app.host.isRunning)
    }

    @Test
    fun discoversAnAdvertisedGame() {
        game.host("Anna", play = false)
        until("advertised") { runCatching { advertised("Anna") }.isSuccess }
        game.startDiscovery()
        until("searching") { nsd().getDiscoveryListeners("_fenvizo._tcp").orEmpty().isNotEmpty() }
        // The shadow NSD is the network: it finds the announcement and resolves it to loopback.
        val found = advertised("Anna")
        nsd().getDiscoveryListeners("_fenvizo._tcp")!!.single().onServiceFound(found)
        nsd().getResolveListeners(found)!!.single().onServiceResolved(NsdServiceInfo().apply {
            serviceName = found.serviceName
            serviceType = found.serviceType
            port = found.port
            hostAddresses = listOf(InetAddress.getByName(LOOPBACK))
        })
        until("found") { game.games.value.isNotEmpty() }
        assertEquals(FoundGame("FenviZo Anna", "Anna", LOOPBACK, 8765), game.games.value.single())
    }

    @Test
    fun joinsAGameByAddress() {
        other.start(ProfileId("host"), 8765)
        game.join(" $LOOPBACK ", " Ben ", typedByHand = true)
        until("joined") { game.state.value.players.any { it.name == "Ben" } }
        val state = game.state.value
        assertTrue(state.welcomed && !state.hosting && !state.isHost && state.gunId != null)
        assertEquals(LOOPBACK, game.getLastServerHost())
        assertEquals("Ben", game.getPlayerName())
    }

    /** Joins [other]'s game at loopback as Ben, next to its host's player. */
    private fun joinOther(): GameClient {
        other.start(ProfileId("host"), 8765)
        val host = app.peer("host")
        game.join(LOOPBACK, "Ben")
        until("joined") { game.state.value.players.size == 2 && host.adminCode.value != null }
        return host
    }


    @Test
    fun lobbyActionsOfAnAdmin() {
        val host = joinOther()
        val code = host.adminCode.value!!
        game.claimAdmin("12-34")
        until("refused") { game.state.value.adminClaim == false }
        game.claimAdmin(code)
        until("admin") { game.state.value.isAdmin && game.state.value.adminCode == code }
        game.newAdminCode()
        until("new code") { game.state.value.adminCode != code }

        game.updateProfile(game.getHostProfile().copy(modeId = GameRepository.TEAM_MODE, startCountdownSeconds = 60))
        until("team mode") { game.state.value.teamMode }
        val hostPlayer = game.state.value.players.first { it.name == "host" }
        game.moveToNextTeam(hostPlayer)
        until("moved") { game.state.value.players.first { it.name == "host" }.team != hostPlayer.team }

        game.startGame()
        until("countdown") { game.state.value.startsAtMillis != null }
        game.cancelStart()
        until("cancelled") { game.state.value.startsAtMillis == null }

        game.kick(hostPlayer)
        until("kicked") { host.status.value == ConnectionStatus.REJECTED && game.state.value.players.size == 1 }
    }

    @Test
    fun serverGunControlBlocksTheBlaster() {
        app.gun.connectSimulated()
        game.host("Anna", play = true)
        until("ready") { game.state.value.profile != null && app.gun.state.value.connected }
        game.updateProfile(game.state.value.profile!!.copy(startCountdownSeconds = 60))
        until("countdown set") { game.state.value.profile?.startCountdownSeconds == 60 }
        game.startGame()
        until("blocked") { app.gun.state.value.blocked }
        game.cancelStart()
        until("freed") { !app.gun.state.value.blocked }
    }

    @Test
    fun joinedGamesShareTheLibrary() {
        val mine = app.library.createField()
        other.start(ProfileId("host"), 8765)
        val host = app.peer("host")
        val theirs = PlayingField("f2", "Their field", updatedAtMillis = 1)
        val sent = app.peers.async { host.library.first { lib -> lib.field(mine.id) != null } }
        game.join(LOOPBACK, "Ben")
        until("ours sent") { sent.isCompleted }
        runBlocking { host.syncLibrary(MapLibrary(fields = listOf(theirs))) }
        until("theirs merged") { app.library.library.value.field("f2") == theirs }
    }

    @Test
    fun aKickedPlayerIsRejected() {
        val host = joinOther()
        runBlocking { host.kick(ProfileId(app.store.profileId)) }
        until("kicked") { game.state.value.rejected == RejectReason.KICKED && game.state.value.status == ConnectionStatus.REJECTED }
    }

    @Test
    fun leavesAGame() {
        val host = joinOther()
        game.leave()
        until("left") { !game.state.value.joined && host.lobby.value?.players?.none { it.name == "Ben" } == true }
    }

    /** Hosts a game with Ben as a second player and [change] applied to its profile. */
    private fun hostWithBen(change: (GameProfile) -> GameProfile): GameClient {
        game.host("Anna", play = true)
        val ben = app.peer("ben")
        until("two players") { game.state.value.players.size == 2 && game.state.value.profile != null }
        game.updateProfile(change(game.state.value.profile!!))
        until("profile") { game.state.value.profile == change(game.state.value.profile!!) }
        return ben
    }

    @Test
    fun inGameActionsComeBackInState() {
        shadowOf(app.context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        app.gun.connectSimulated()
        val field = listOf(GeoPoint(52.0, 13.0), GeoPoint(52.0, 13.01), GeoPoint(52.01, 13.0))
        hostWithBen { it.copy(fieldHazard = true, field = field) }
        until("blaster") { app.gun.state.value.connected }
        game.startGame()
        until("running") { game.state.value.phase == Phase.RUNNING && game.state.value.me != null }

        // Scanned loot boxes until every tactical is in hand.
        fun stocked() = game.state.value.me!!.run { sonars > 0 && grenades > 0 && airstrikes > 0 && hazardShields > 0 }
        for (box in 1..20) {
            if (stocked()) break
            game.onScanned("FENVIZO:LOOTBOX:$box")
            until("loot $box") { game.state.value.lastScan?.result?.code == "FENVIZO:LOOTBOX:$box" }
            assertEquals(ItemOutcome.LOOTED, game.state.value.lastScan!!.result!!.outcome)
        }
        until("stocked") { stocked() }

        // Ben's shot on the blaster is reported, acknowledged and comes back as damage (after the
        // loot: a player hit in the last 5 s gets none).
        app.gun.simulateOpponentShot()
        until("hit") { game.state.value.me!!.health < 100 }

        game.useSonar()
        until("sonar") { game.state.value.sonarUntilMillis != null }
        // Our position goes to the server; a grenade thrown from there comes back as a strike.
        shadowOf(app.context.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.005; longitude = 13.005; accuracy = 5f },
        )
        until("position reported") { game.state.value.run { myPosition != null && positions.any { it.gunId == gunId } } }
        game.useGrenade()
        until("grenade primed") { game.state.value.me!!.grenadePrimedUntilMillis != null }
        game.useGrenade()
        until("pin pulled") { game.state.value.me!!.grenadeFuseUntilMillis != null }
        game.throwGrenade(52.0051, 13.0051)
        until("grenade") { game.state.value.strikes.any { it.grenade } }
        game.useHazardShield()
        until("shielded") { game.state.value.me!!.shieldedUntilMillis != null }
        game.toggleAiming()
        assertTrue(game.state.value.aiming)
        game.callAirstrike(52.005, 13.005)
        until("airstrike") { game.state.value.strikes.isNotEmpty() && !game.state.value.aiming }
        game.setPing(52.005, 13.005)
        until("ping") { game.state.value.pings.isNotEmpty() }
        game.clearPing()
        until("ping cleared") { game.state.value.pings.isEmpty() }
    }

    @Test
    fun savesARankedGamesEndToHistory() {
        hostWithBen { it.copy(ranked = true) }
        game.startGame()
        until("running") { game.state.value.phase == Phase.RUNNING }
        game.endGame()
        until("saved") { game.state.value.result != null && File(app.context.filesDir, "games").list().orEmpty().isNotEmpty() }
        assertEquals(game.state.value.result!!.stats!!.gameId, app.history.games.value.single().gameId)
    }

    @Test
    fun aRankedGameThatCannotBeWrittenStaysInTheHistory() {
        // A file where the games folder belongs: the write fails as on a full or broken storage.
        File(app.context.filesDir, "games").writeText("")
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, error -> crashes += error }
        try {
            val stats = GameStats("g1", GameProfile("Evening", "ffa", ranked = true), 0, 1_000, EndReason.TIME_UP, emptyList(), emptyList())
            app.history.save(stats)
            until("write tried") { crashes.isNotEmpty() || ShadowLog.getLogsForTag("FenviZo.History").any { it.type == Log.WARN } }
            assertEquals(emptyList<Throwable>(), crashes)
            assertEquals(listOf(stats), app.history.games.value)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun theHeadsetMicrophoneIsReleasedWhenItsSettingGoesOff() {
        shadowOf(app.context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val audio = app.context.getSystemService(AudioManager::class.java)!!
        shadowOf(audio).setAvailableCommunicationDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()))
        app.settings.update { it.copy(headsetMicrophone = true) }
        app.radio.attach(LOOPBACK, "ann")
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        app.settings.update { it.copy(headsetMicrophone = false) }
        until("released") { audio.communicationDevice == null }
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        app.radio.detach()
    }

    @Test
    fun pushToTalkFramesReachTheServer() {
        shadowOf(app.context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Microphone and the phone's Opus codec are devices: the shadows stand in, the app's
        // software encoder does the encoding.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(20)
                return sizeInBytes
            }
        })
        val opus = SoftwareOpusEncoder(16_000)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS, ShadowMediaCodec.CodecConfig(640, 640) { input, output ->
            val pcm = ByteArray(input.remaining()).also(input::get)
            opus.encode(pcm, pcm.size)?.let(output::put)
        })
        hostWithBen { it }
        val ben = VoiceLink("ben", app.peers).apply { connect(LOOPBACK) }
        val heard = app.peers.async { ben.heard.first() }
        until("listening") { app.host.isRunning }
        game.talk(on = true)
        until("on air") { game.talking.value && game.state.value.talkers.isNotEmpty() }
        until("heard") { heard.isCompleted }
        game.talk(on = false)
        until("off air") { !game.talking.value && game.state.value.talkers.isEmpty() }
    }

    @Test
    fun offlineKeeperDropsTheMapOfADeletedField() {
        val field = app.library.createField()
        val dir = File(app.offlineMap.root, field.id).apply { mkdirs() }
        File(dir, "area.json").writeText(fenviZoJson.encodeToString(MapInfo.serializer(), MapInfo("1", field.id, 13.0, 52.0, 13.01, 52.01)))
        val maps = OfflineMap(app.context)
        OfflineKeeper(maps, app.library).start()
        app.library.deleteField(field.id)
        until("map dropped") { field.id !in maps.infos.value && !dir.exists() }
    }
}
