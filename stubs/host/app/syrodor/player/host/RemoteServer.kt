package app.syrodor.player.host

import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Stand-in for the remote-control server (127.0.0.1 only). With the bearer [token],
 * `GET /v1/events?role=engine` answers an event stream that starts with `hello`, and [command]
 * sends a `command` event on it; `POST /v1/player` keeps the posted `state` in [states]. Any other
 * token gets 401.
 */
class RemoteServer(port: Int = 0, private val token: String) : HttpStandIn(port) {
    val states = CopyOnWriteArrayList<JSONObject>()

    init {
        route("/v1/events") { ex ->
            if (ex.requestHeaders.getFirst("Authorization") != "Bearer $token" || ex.requestURI.query != "role=engine")
                ex.reply(401, "")
            else openStream(ex, "event: hello\ndata: {}\n\n")
        }
        route("/v1/player") { ex ->
            if (ex.requestHeaders.getFirst("Authorization") != "Bearer $token") return@route ex.reply(401, "")
            JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)).optJSONObject("state")?.let { states += it }
            ex.reply(204, "")
        }
    }

    fun command(cmd: String, args: JSONObject? = null) =
        send("event: command\ndata: ${JSONObject().put("cmd", cmd).putOpt("args", args)}\n\n")
}
