/*
 * Checks that fields' offline maps are fetched from a tile host, that failed downloads are told
 * apart, and that a hosted game serves the fetched map. tileHost fills a temporary folder with a
 * style, a tilejson, fonts, sprites and one tile, then points the global OfflineMap.tileServer at
 * it. Because that address is global, each test sets it before starting its keeper. Tests save
 * fields after the keeper has started, then wait with settle for the keeper's troubles or the
 * map's infos to change.
 */
package de.fenvizo.game

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.fenvizo.gun.GunStore
import de.fenvizo.server.FenviZoServer
import de.fenvizo.server.GameServer
import de.fenvizo.server.fenviZoModule
import de.fenvizo.shared.GeoBox
import de.fenvizo.shared.GeoPoint
import de.fenvizo.shared.PlayingField
import de.fenvizo.ui.Screen.settle
import de.fenvizo.ui.readGameStyle
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tilehost.TileHost

/** The outside tile host as a stand-in serving [root]: a style with one font, a tilejson and a single tile. */
fun tileHost(root: File): TileHost {
    val host = TileHost(root)
    // put creates any missing parent folders, so a nested path such as fonts/Noto Sans
    // Regular/0-255.pbf can be written in one call.
    fun put(path: String, text: String) = File(root, path).apply { parentFile!!.mkdirs() }.writeText(text)
    // Every URL in the style is built from host.url, so all the files it refers to resolve on this
    // host.
    put("styles/liberty", """{"version":8,"glyphs":"${host.url}/fonts/{fontstack}/{range}.pbf","sprite":"${host.url}/sprites/ofm",
        "sources":{"openmaptiles":{"type":"vector","url":"${host.url}/planet"}},
        "layers":[{"id":"name","type":"symbol","source":"openmaptiles","layout":{"text-font":["Noto Sans Regular"]}}]}""")
    put("planet", """{"tiles":["${host.url}/tiles/{z}/{x}/{y}.pbf"]}""")
    for (range in listOf("0-255", "256-511", "512-767", "768-1023", "8192-8447")) put("fonts/Noto Sans Regular/$range.pbf", "glyphs")
    for (scale in listOf("", "@2x")) for (ext in listOf(".json", ".png")) put("sprites/ofm$scale$ext", "sprite")
    put("tiles/0/0/0.pbf", "world")
    OfflineMap.tileServer = host.url
    return host
}

/** A new field with a small outline in Munich and the area around it. */
fun outlinedField(store: LibraryStore): PlayingField = store.createField().copy(
    boundary = listOf(GeoPoint(48.1370, 11.5750), GeoPoint(48.1375, 11.5760), GeoPoint(48.1365, 11.5762)),
    area = GeoBox(11.5740, 48.1360, 11.5770, 48.1380),
).also { store.save(it) }

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OfflineMapTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun downloadsThatCannotFinishAreToldApart() {
        val offlineMap = OfflineMap(context)
        val store = LibraryStore(context, GunStore(context), offlineMap)
        val keeper = OfflineKeeper(offlineMap, store)
        // Nothing listens there: as without a network.
        OfflineMap.tileServer = "http://127.0.0.1:9"
        keeper.start()
        val near = outlinedField(store)
        // This area spans 1.5 by 1 degrees, far beyond the near field's box. It must come out
        // TOO_LARGE even though the host is unreachable.
        val wide = store.createField().copy(area = GeoBox(11.0, 48.0, 12.5, 49.0)).also { store.save(it) }
        // settle waits until both fields have an entry, so the assertion compares a complete map
        // rather than whichever field finished first.
        settle { keeper.troubles.value.size == 2 }
        assertEquals(mapOf(near.id to OfflineKeeper.Trouble.OFFLINE, wide.id to OfflineKeeper.Trouble.TOO_LARGE), keeper.troubles.value)
    }

    @Test
    fun aFontMissingOnTheTileHostFailsTheDownload() {
        val root = folder.newFolder()
        tileHost(root).use {
            // Removing one font range leaves the host reachable but the style incomplete, and the
            // keeper must report this as FAILED rather than OFFLINE.
            File(root, "fonts/Noto Sans Regular/0-255.pbf").delete()
            val offlineMap = OfflineMap(context)
            val store = LibraryStore(context, GunStore(context), offlineMap)
            val keeper = OfflineKeeper(offlineMap, store)
            keeper.start()
            val field = outlinedField(store)
            settle { field.id in keeper.troubles.value }
            assertEquals(OfflineKeeper.Trouble.FAILED, keeper.troubles.value[field.id])
            // A failed download must not leave a partial entry in infos.
            assertFalse(field.id in offlineMap.infos.value)
        }
    }

    @Test
    fun hostedGameServesTheFieldMapAndAJoiningClientReadsItsStyle() = tileHost(folder.newFolder()).use {
        val offlineMap = OfflineMap(context)
        val store = LibraryStore(context, GunStore(context), offlineMap)
        OfflineKeeper(offlineMap, store).start()
        val field = outlinedField(store)
        settle { field.id in offlineMap.infos.value }

        val game = GameServer("g1", System::currentTimeMillis, maps = { offlineMap.infos.value[it] })
        val server = FenviZoServer(game, log = {}, mapDir = offlineMap.root)
        // Port 0 lets the system choose a free port, and the actual port is read from the resolved
        // connectors below.
        val engine = embeddedServer(CIO, port = 0, host = "127.0.0.1") { fenviZoModule(server) }.start(wait = false)
        try {
            val port = runBlocking { engine.engine.resolvedConnectors().first().port }
            val base = "http://127.0.0.1:$port/map/${field.id}"
            val style = runBlocking { readGameStyle(base) }
            // The served style must point its tiles at this game server's map path instead of the
            // tile host, and must keep no trace of OfflineMap.SERVER.
            assertTrue(style.contains("$base/tiles/{z}/{x}/{y}.pbf"))
            assertFalse(style.contains(OfflineMap.SERVER))
            // Reading world back shows that the tile written by tileHost was downloaded into
            // offlineMap.root and served from there by the game server.
            assertEquals("world", URL("$base/tiles/0/0/0.pbf").readText())
        } finally {
            engine.stop(0, 1000)
        }
    }
}
