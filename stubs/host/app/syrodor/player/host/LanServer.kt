package app.syrodor.player.host

import org.json.JSONObject

/**
 * Stand-in for the server on the LAN that lanRequest and lanEventsOpen talk to (127.0.0.1 only).
 * Any path answers JSON that echoes the request's method, path, headers and body, with the status
 * a `status` query parameter asks for (200 otherwise); `/events` answers an event stream that
 * [send] writes to and [end] closes.
 */
class LanServer(port: Int = 0) : HttpStandIn(port) {
    init {
        route("/") { ex ->
            val headers = JSONObject()
            ex.requestHeaders.forEach { (k, v) -> headers.put(k, v.joinToString(",")) }
            val status = Regex("""(?:^|&)status=(\d+)""").find(ex.requestURI.query.orEmpty())?.groupValues?.get(1)
            ex.reply(status?.toInt() ?: 200, JSONObject().put("method", ex.requestMethod)
                .put("path", ex.requestURI.path).put("headers", headers)
                .put("body", ex.requestBody.readBytes().toString(Charsets.UTF_8)).toString())
        }
        route("/events") { openStream(it) }
    }
}
