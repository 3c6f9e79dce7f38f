package app.syrodor.player.host

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (stubs/): runs the plugin calls of the file named by -Dcalls, one JSON object a line
 * ({"method": "...", "options": {...}}), through [Page], and prints each answer and event.
 * `addListener` lines subscribe to an event as the page does.
 */
@RunWith(RobolectricTestRunner::class)
class StartRun {
    @Test
    fun run() {
        val page = Page()
        page.onEvent = { name, data -> println("event $name $data") }
        File(System.getProperty("calls")).forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            // $FILES: the app's files dir, where host lines put files.
            val o = JSONObject(line.replace("\$FILES", page.activity.filesDir.path))
            if (o.has("host")) return@forEachLine println("> host $o\n< ${playerHost(page, o)}")
            val method = o.getString("method")
            val options = o.optJSONObject("options") ?: JSONObject()
            println("> $method $options")
            if (method == "addListener") return@forEachLine page.listen(options.getString("eventName"))
            val r = page.call(method, options)
            if (r.getBoolean("success")) println("< ${r.optJSONObject("data") ?: "{}"}")
            else r.getJSONObject("error").let { println("! ${it.optString("message")} (${it.optString("code")})") }
        }
    }
}
