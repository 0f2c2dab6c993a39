// Stand-in for the offline-map tile host (OpenFreeMap), an outside server that tests can't reach:
// serves the files of a local folder over HTTP on 127.0.0.1 (style, tilejson, vector tiles, glyphs,
// sprites), answering 404 for what the folder lacks. OfflineMap.tileServer points at it.
package tilehost

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class TileHost(root: File, port: Int = 0) : Closeable {
    private val folder = root.canonicalFile

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") {
            try {
                // The path arrives decoded, so a font stack "Noto Sans Regular" is a folder name.
                val file = File(folder, it.requestURI.path.trimStart('/')).canonicalFile
                val found = file.isFile && file.path.startsWith(folder.path + File.separator)
                if (!found) {
                    it.sendResponseHeaders(404, -1)
                } else if (it.requestMethod == "HEAD") {
                    it.sendResponseHeaders(200, -1)
                } else {
                    val bytes = file.readBytes()
                    // No Content-Type header is sent, unlike the real tile host, which labels each
                    // file it serves.
                    it.sendResponseHeaders(200, bytes.size.toLong())
                    it.responseBody.write(bytes)
                }
            } finally {
                it.close()
            }
        }
        start()
    }

    /** Base address, e.g. `http://127.0.0.1:40123`; a file `styles/liberty` is at `$url/styles/liberty`. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}
