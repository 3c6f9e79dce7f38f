package app.syrodor.player.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The part the HTTP stand-in servers (LAN server, remote-control server, YouTube) share: the JDK's
 * HttpServer on 127.0.0.1 only (port 0 takes a free one), handlers on daemon threads, and the
 * server-sent event streams it keeps open, with a keep-alive comment each second as servers send.
 */
open class HttpStandIn(port: Int) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-http").apply { isDaemon = true } }
        start()
    }
    val base = "http://127.0.0.1:${server.address.port}"
    private val streams = CopyOnWriteArrayList<HttpExchange>()
    val openStreams get() = streams.size
    private val keepAlive = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stand-in-sse").apply { isDaemon = true } }
        .apply { scheduleAtFixedRate({ send(": keep-alive\n") }, 1, 1, TimeUnit.SECONDS) }

    fun route(path: String, handler: (HttpExchange) -> Unit) {
        server.createContext(path) { ex -> try { handler(ex) } catch (e: IOException) { ex.close() } }
    }

    /** Answers with an event stream that starts with [first] and stays open until [end]. */
    fun openStream(ex: HttpExchange, first: String = "") {
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.apply { write(first.toByteArray()); flush() }
        streams += ex
    }

    /** Writes [text] (event-stream lines) to every open stream; one whose client left is dropped. */
    @Synchronized
    fun send(text: String) = streams.forEach { ex ->
        try { ex.responseBody.apply { write(text.toByteArray()); flush() } } catch (e: IOException) { streams.remove(ex) }
    }

    /** Ends every open stream, as a server does when it closes them. */
    fun end() { streams.forEach { runCatching { it.close() } }; streams.clear() }

    fun stop() { keepAlive.shutdown(); end(); server.stop(0) }
}

fun HttpExchange.reply(status: Int, body: ByteArray, type: String = "application/json") {
    responseHeaders.add("Content-Type", type)
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.use { it.write(body) }
}

fun HttpExchange.reply(status: Int, body: String) = reply(status, body.toByteArray())
