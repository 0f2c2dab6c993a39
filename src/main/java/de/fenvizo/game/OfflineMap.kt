package de.fenvizo.game

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import de.fenvizo.shared.MapInfo
import de.fenvizo.shared.fenviZoJson
import java.io.File
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * A map as a self-contained folder: tiles inside, style and sources pointing there through [SERVER].
 * Updates download the whole new map beside the old one and swap it in only once complete.
 */
@Singleton
class OfflineMap @Inject constructor(@ApplicationContext private val context: Context) {

    /** One map per field, named by field id. */
    val root: File = File(context.filesDir, "tiles").apply { mkdirs() }

    /**
     * Built from disk once at construction; every change to the folders must assign it again.
     */
    private val mutableInfos = MutableStateFlow(readInfos())
    val infos: StateFlow<Map<String, MapInfo>> = mutableInfos.asStateFlow()

    /** The map area left in the old "map" folder, until it is adopted by a field. */
    val legacy: MapInfo? get() = read(File(context.filesDir, "map"))

    /** Move the legacy map into the field's folder. */
    fun adoptLegacy(fieldId: String) {
        val old = File(context.filesDir, "map")
        val info = read(old) ?: return
        val target = File(root, fieldId)
        target.deleteRecursively()
        // If the rename fails, the target has already been deleted and the legacy folder stays
        // where it is.
        if (!old.renameTo(target)) return
        // The info is rewritten so that its fieldId matches the folder it now lives in.
        File(target, INFO_FILE).writeText(
            fenviZoJson.encodeToString(MapInfo.serializer(), info.copy(fieldId = fieldId)),
        )
        mutableInfos.value = readInfos()
    }

    private val mutableProgress = MutableStateFlow<Pair<String, Float>?>(null)
    /** While a map downloads: which field it surrounds, and how far along it is (0..1). */
    val progress: StateFlow<Pair<String, Float>?> = mutableProgress.asStateFlow()

    /** Tiles of every zoom level inside these bounds; what [download] will fetch. */
    fun tileCount(west: Double, south: Double, east: Double, north: Double): Int =
        tiles(west, south, east, north).size

    /** Store a self-contained copy of the whole area under this field, keeping the old one meanwhile. */
    suspend fun download(fieldId: String, west: Double, south: Double, east: Double, north: Double) = withContext(Dispatchers.IO) {
        val tiles = tiles(west, south, east, north)
        // The limit is checked before any folder or progress is touched, so a rejected area
        // changes no state.
        require(tiles.size <= MAX_TILES) { "Area too large: ${tiles.size} tiles" }
        // Any leftover "-new" folder from an earlier failed run is cleared first, so a partial
        // copy is never mixed into this one.
        val target = File(root, "$fieldId-new").apply { deleteRecursively() }
        val dir = File(root, fieldId)
        mutableProgress.value = fieldId to 0f

        try {
            val style = fenviZoJson.parseToJsonElement(text(STYLE_URL)).jsonObject
            val tileJson = fenviZoJson.parseToJsonElement(text(TILE_JSON_URL)).jsonObject
            val tileUrl = tileJson.getValue("tiles").jsonArray[0].jsonPrimitive.content
            val fonts = fontsOf(style)
            val sprite = style.getValue("sprite").jsonPrimitive.content

            val jobs = buildList {
                tiles.forEach { (z, x, y) ->
                    add(tileUrl.replace("{z}", "$z").replace("{x}", "$x").replace("{y}", "$y") to File(target, "tiles/$z/$x/$y.pbf"))
                }
                // Font names with spaces are URL-encoded for the request but kept as they are in
                // the folder name, which is where the offline glyph path looks them up.
                fonts.forEach { font ->
                    FONT_RANGES.forEach { range ->
                        add(
                            style.getValue("glyphs").jsonPrimitive.content
                                .replace("{fontstack}", font.replace(" ", "%20"))
                                .replace("{range}", range)
                                to File(target, "fonts/$font/$range.pbf"),
                        )
                    }
                }
                for (scale in listOf("", "@2x")) for (ext in listOf(".json", ".png")) {
                    add("$sprite$scale$ext" to File(target, "sprites/ofm$scale$ext"))
                }
            }

            val done = AtomicInteger()
            val permits = Semaphore(PARALLEL_DOWNLOADS)
            coroutineScope {
                // The semaphore caps network use at PARALLEL_DOWNLOADS while each job still
                // reports progress. The counter is atomic because jobs finish concurrently, and
                // the first failure cancels the others through awaitAll.
                jobs.map { (url, file) -> async { permits.withPermit { save(url, file) }; mutableProgress.value = fieldId to done.incrementAndGet().toFloat() / jobs.size } }.awaitAll()
            }

            val info = MapInfo(System.currentTimeMillis().toString(), fieldId, west, south, east, north)
            File(target, "style.json").writeText(offlineStyle(style, info).toString())
            File(target, INFO_FILE).writeText(fenviZoJson.encodeToString(MapInfo.serializer(), info))
            // The old map stays until every file of the new one is written; only then is it
            // removed and the new folder renamed into its place.
            dir.deleteRecursively()
            if (!target.renameTo(dir)) error("Could not store the map")
            mutableInfos.value = readInfos()
            Log.i(TAG, "Map stored: ${tiles.size} tiles, ${jobs.size} files")
        } finally {
            // On success the rename has already moved this folder, so this only clears a partial
            // download after a failure; the existing map is left untouched.
            target.deleteRecursively()
            mutableProgress.value = null
        }
    }

    fun delete(fieldId: String) {
        File(root, fieldId).deleteRecursively()
        mutableInfos.value = readInfos()
    }

    private fun readInfos(): Map<String, MapInfo> =
        root.listFiles().orEmpty().mapNotNull { folder -> read(folder)?.let { folder.name to it } }.toMap()

    /**
     * Any failure, whether a missing file or bad JSON, counts as no map.
     */
    private fun read(dir: File): MapInfo? = runCatching {
        fenviZoJson.decodeFromString(MapInfo.serializer(), File(dir, INFO_FILE).readText())
    }.getOrNull()

    /** The downloaded style without relief layers, with source, glyphs and sprite pointing back into this folder. */
    private fun offlineStyle(style: JsonObject, info: MapInfo): JsonObject {
        val layers = style.getValue("layers").jsonArray
            .filter { (it.jsonObject["source"] as? JsonPrimitive)?.content != RELIEF_SOURCE }
        val sources = buildJsonObject {
            put(
                VECTOR_SOURCE,
                buildJsonObject {
                    put("type", "vector")
                    // SERVER is left as a placeholder in the stored style and has to be replaced
                    // with a real address before the style is loaded.
                    put("tiles", JsonArray(listOf(JsonPrimitive("$SERVER/tiles/{z}/{x}/{y}.pbf"))))
                    put("minzoom", 0)
                    put("maxzoom", MAX_ZOOM)
                    put("bounds", JsonArray(listOf(info.west, info.south, info.east, info.north).map(::JsonPrimitive)))
                    put("attribution", ATTRIBUTION)
                },
            )
        }
        // Keys from the map on the right replace those of the downloaded style, and every other
        // key is kept unchanged.
        return JsonObject(
            style + mapOf(
                "sources" to sources,
                "glyphs" to JsonPrimitive("$SERVER/fonts/{fontstack}/{range}.pbf"),
                "sprite" to JsonPrimitive("$SERVER/sprites/ofm"),
                "layers" to JsonArray(layers),
            ),
        )
    }

    private fun fontsOf(style: JsonObject): Set<String> =
        style.getValue("layers").jsonArray
            .mapNotNull { (it.jsonObject["layout"] as? JsonObject)?.get("text-font") as? JsonArray }
            .flatMap { stack -> stack.mapNotNull { (it as? JsonPrimitive)?.content } }
            .toSet()

    private fun text(url: String): String = connect(url).inputStream.use { it.readBytes().decodeToString() }

    /** A missing file (404) is tolerated when its path lies under the map's own "tiles" folder. */
    private fun save(url: String, file: File) {
        file.parentFile?.mkdirs()
        try {
            connect(url).inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
        } catch (missing: FileNotFoundException) {
            // Only tiles may be missing, since empty areas can have no tile. A missing font or
            // sprite aborts the whole download, because the style would point at a file that isn't
            // there. The path is taken from [root], itself a "tiles" folder that holds every file.
            if (!file.relativeTo(root).path.contains("${File.separator}tiles${File.separator}")) throw FileNotFoundException(url)
        }
    }

    private fun connect(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = TIMEOUT_MILLIS
        readTimeout = TIMEOUT_MILLIS
        setRequestProperty("User-Agent", "FenviZo")
    }

    private fun tiles(west: Double, south: Double, east: Double, north: Double) = buildList {
        // Zoom levels 0 through MAX_ZOOM are all included; the deepest level makes up most of the
        // count.
        repeat(MAX_ZOOM + 1) { z ->
            val (minX, minY) = tileOf(west, north, z)
            val (maxX, maxY) = tileOf(east, south, z)
            for (x in minX..maxX) for (y in minY..maxY) add(Triple(z, x, y))
        }
    }

    private fun tileOf(lon: Double, lat: Double, z: Int): Pair<Int, Int> {
        val n = 1 shl z
        // Clamping keeps the edge longitude 180 and latitudes beyond the Mercator limit inside the
        // 0 until n - 1 grid.
        val x = floor((lon + 180.0) / 360.0 * n).toInt().coerceIn(0, n - 1)
        // Web Mercator row: latitude 0 at z = 1 gives floor(0.5 * 2) = 1. North comes from a
        // smaller row than south, which is why tileOf pairs west with north for the minimum.
        val y = floor((1.0 - ln(tan(lat * PI / 180.0) + 1.0 / cos(lat * PI / 180.0)) / PI) / 2.0 * n)
            .toInt().coerceIn(0, n - 1)
        return x to y
    }

    companion object {
        const val SERVER = "{server}"
        const val MAX_TILES = 3000
        /**
         * The tile host styles, tiles, fonts and sprites come from; the system property
         * `fenvizo.tiles` points it elsewhere (tests use the stand-in in stubs/ on 127.0.0.1).
         */
        @Volatile
        var tileServer: String = System.getProperty("fenvizo.tiles") ?: "https://tiles.openfreemap.org"
        val STYLE_URL: String get() = "$tileServer/styles/liberty"
        private val TILE_JSON_URL: String get() = "$tileServer/planet"
        private const val TIMEOUT_MILLIS = 15_000
        private const val PARALLEL_DOWNLOADS = 4
        private const val MAX_ZOOM = 14
        private const val INFO_FILE = "area.json"
        private const val VECTOR_SOURCE = "openmaptiles"
        private const val RELIEF_SOURCE = "ne2_shaded"
        private const val ATTRIBUTION = "OpenFreeMap © OpenMapTiles Data from OpenStreetMap"
        private val FONT_RANGES = listOf("0-255", "256-511", "512-767", "768-1023", "8192-8447")
        private const val TAG = "FenviZo.Map"
    }
}
