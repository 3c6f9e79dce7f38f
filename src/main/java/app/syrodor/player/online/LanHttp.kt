package app.syrodor.player.online

import app.syrodor.player.core.Lang
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Plain-HTTP transport whose connections are opened through LocalNet, so LAN
    traffic can bypass an active VPN's tunnel. */
object LanHttp {
    class Response(val status: Int, val body: String, val contentType: String?)

    /* Cached, not bounded: a stream reader below blocks for up to 70 s in
       readLine() with the socket open, so it must not starve the one-shot
       requests. Threads are daemons named "amber-lan". */
    val io: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "amber-lan").apply { isDaemon = true }
    }

    /* request-reply; safe on any thread. timeoutMs is the READ timeout (how long to
       wait for the response); the connect timeout is capped at 15 s on its own. */
    @Throws(IOException::class, JSONException::class)
    fun request(method: String, url: String, headers: JSONObject?, body: String?, timeoutMs: Int): Response {
        val c = LocalNet.open(URL(url))
        c.requestMethod = method
        // Connect waits at most 15 s but never longer than the read timeout. For example, 5000
        // gives 5 s for both, and 60000 gives 15 s to connect and 60 s to read.
        c.connectTimeout = minOf(15_000, timeoutMs)
        c.readTimeout = timeoutMs
        c.useCaches = false
        headers?.keys()?.forEach { c.setRequestProperty(it, headers.getString(it)) }
        // This is set after the caller's headers, so it replaces any Accept-Language they passed.
        // Content-Type below does the same.
        c.setRequestProperty("Accept-Language", Lang.tag)
        try {
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = c.responseCode
            // A 4xx/5xx body comes from errorStream, because inputStream throws for those codes.
            // errorStream can be null, which gives an empty body.
            val stream = if (status >= 400) c.errorStream else c.inputStream
            val text = stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
            return Response(status, text, c.contentType)
        } finally {
            // Runs even when writing or reading throws, so the connection is always released.
            c.disconnect()
        }
    }

    private val streams = ConcurrentHashMap<String, HttpURLConnection>()
    /* the latest open() of each id until close(id): a worker whose open is gone ends, even one
       that close(id) reached before its connection was registered */
    private val opened = ConcurrentHashMap<String, Any>()

    /* long-lived SSE stream: onEvent fires per frame, onClose once at the end
       (error set when connecting or reading failed).
       Runs on io; close(id) drops the live connection, which ends the read loop. */
    fun open(id: String, url: String, token: String, onEvent: (String, String) -> Unit, onClose: (Int?, String?, String?) -> Unit) {
        val ticket = Any()
        opened[id] = ticket
        io.execute {
            var status: Int? = null
            var contentType: String? = null
            var error: String? = null
            var conn: HttpURLConnection? = null
            try {
                val c = LocalNet.open(URL(url))
                conn = c
                c.connectTimeout = 15_000
                c.readTimeout = 70_000
                c.useCaches = false
                c.setRequestProperty("Authorization", "Bearer $token")
                c.setRequestProperty("Accept", "text/event-stream")
                c.setRequestProperty("Accept-Language", Lang.tag)
                // Registered before the blocking responseCode call, so close(id) can drop a
                // connection that is still connecting.
                streams[id] = c
                if (opened[id] !== ticket) return@execute
                status = c.responseCode
                contentType = c.contentType
                // A non-200 status or another content type skips reading. onClose then gets the
                // status and type with a null error.
                if (status == 200 && contentType?.contains("text/event-stream") == true) {
                    BufferedReader(c.inputStream.reader()).use { reader ->
                        var event = ""
                        val data = StringBuilder()
                        // Rechecked per line, so a close() or a reopen of the id that does not
                        // interrupt readLine still ends the loop after the next line. A null from
                        // readLine means the server ended the stream.
                        while (opened[id] === ticket) {
                            val line = reader.readLine() ?: break
                            when {
                                line.startsWith("event:") -> event = line.substring(6).trim()
                                // Several data: lines are joined with no separator between them.
                                line.startsWith("data:") -> data.append(line.substring(5).trim())
                                // A blank line dispatches a frame only when an event: name was
                                // seen.
                                line.isEmpty() -> {
                                    if (event.isNotEmpty()) onEvent(event, data.toString())
                                    event = ""
                                    data.setLength(0)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                error = e.message ?: e.toString()
            } finally {
                // Drops only this worker's own entry and connection, never those of a stream
                // reopened under the same id. onClose runs once either way.
                conn?.let { streams.remove(id, it); it.disconnect() }
                opened.remove(id, ticket)
                onClose(status, contentType, error)
            }
        }
    }

    fun close(id: String) {
        /* async, like open: a blocking disconnect must not stall the caller */
        opened.remove(id)
        val c = streams.remove(id) ?: return
        io.execute { runCatching { c.disconnect() } }
    }
}
