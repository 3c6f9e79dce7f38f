// Stands in for the computer that file sync talks to: its `/amber-sync/v1` HTTP API on 127.0.0.1 over a
// local folder (hello, pair, list, hash, file download and upload, trash) and its UDP beacon, sent to
// 127.0.0.1:FileSync.BEACON_PORT twice a second.
package app.syrodor.player.host

import app.syrodor.player.filesync.FileSync
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.UUID
import kotlin.concurrent.schedule
import org.json.JSONArray
import org.json.JSONObject

/** Serves [dir]; pairing takes [code]; [port] 0 takes a free one. */
class SyncComputer(val dir: File, private val code: String, port: Int = 0) : AutoCloseable {
    val id = UUID.randomUUID().toString()
    private val tokens = HashSet<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val base = "http://127.0.0.1:${server.address.port}"
    private val beacon = DatagramSocket()
    private val timer = Timer(true)

    init {
        server.createContext("/amber-sync/v1/") { ex -> try { answer(ex) } finally { ex.close() } }
        server.start()
        val b = JSONObject().put("amber", "filesync").put("port", server.address.port).put("id", id)
            .put("name", NAME).toString().toByteArray()
        timer.schedule(0, 500) {
            beacon.send(DatagramPacket(b, b.size, InetAddress.getLoopbackAddress(), FileSync.BEACON_PORT))
        }
    }

    override fun close() {
        timer.cancel()
        beacon.close()
        server.stop(0)
    }

    private fun answer(ex: HttpExchange) {
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val f = File(dir, q["p"].orEmpty())
        val paired = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") in tokens
        val r = when (val call = ex.requestURI.path.substringAfterLast('/')) {
            "hello" -> JSONObject().put("id", id).put("name", NAME)
            "pair" -> if (JSONObject(ex.requestBody.reader().readText()).optString("code") != code) 403 to "code"
                else JSONObject().put("token", UUID.randomUUID().toString().also { tokens += it })
            else -> if (!paired) 401 to "auth" else when (call) {
                "list" -> JSONObject().put("files", JSONArray(dir.walk().filter { it.isFile }.map { it.relativeTo(dir).path }
                    .filterNot(FileSync::ignored).map { JSONObject().put("p", it).put("s", File(dir, it).length())
                        .put("m", File(dir, it).lastModified()) }.toList()))
                "hash" -> JSONObject().put("h", MessageDigest.getInstance("SHA-1").digest(f.readBytes())
                    .joinToString("") { "%02x".format(it) })
                "trash" -> JSONObject(ex.requestBody.reader().readText()).let { b ->
                    val t = File(dir, b.getString("p"))
                    JSONObject().put("result", verdict(t, b.getString("expect")).ifEmpty {
                        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                        val to = File(dir, "${FileSync.TRASH}/$day/${b.getString("p")}")
                        to.parentFile!!.mkdirs()
                        check(t.renameTo(to))
                        ""
                    })
                }
                else -> if (ex.requestMethod == "GET") return send(ex, f)
                    else verdict(f, q["expect"]!!).ifEmpty { null }?.let { 409 to it } ?: run {
                        f.parentFile!!.mkdirs()
                        f.outputStream().use { ex.requestBody.copyTo(it) }
                        f.setLastModified(q["m"]!!.toLong())
                        JSONObject().put("s", f.length()).put("m", f.lastModified())
                    }
            }
        }
        val (code, body) = if (r is JSONObject) 200 to r
            else (r as Pair<*, *>).first as Int to JSONObject().put("why", r.second).put("error", "Refused: ${r.second}")
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun send(ex: HttpExchange, f: File) {
        if (!f.isFile) return ex.sendResponseHeaders(404, -1)
        ex.responseHeaders.add("X-Size", f.length().toString())
        ex.responseHeaders.add("X-Mtime", f.lastModified().toString())
        ex.sendResponseHeaders(200, f.length())
        f.inputStream().use { it.copyTo(ex.responseBody) }
    }

    /** "" when [f] is the version [expect] names ("none", or "size:mtime" with mtime within a second). */
    private fun verdict(f: File, expect: String): String {
        if (expect == "none") return if (f.exists()) "changed" else ""
        if (!f.isFile) return "missing"
        val (s, m) = expect.split(':').map(String::toLong)
        return if (s == f.length() && kotlin.math.abs(m - f.lastModified()) < 1000) "" else "changed"
    }

    companion object {
        const val NAME = "Stand-in computer"
    }
}
