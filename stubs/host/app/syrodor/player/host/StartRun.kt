package app.syrodor.player.host

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (stubs/): runs the plugin calls of the file named by -Dcalls, one JSON object a line
 * ({"method": "...", "options": {...}}), through [Page], and prints each answer and event.
 * `addListener` lines subscribe to an event as the page does; `{"host": "..."}` lines do or show
 * what Android and the outside world do (AppHost, LibraryFiles, NetHost, PlayerHost, FilesHost).
 */
@RunWith(RobolectricTestRunner::class)
class StartRun {
    @Test
    fun run() {
        val page = Page()
        page.onEvent = { name, data -> println("event $name $data") }
        // "$name" in a line: the last string answered as name; $FILES: the app's files dir.
        val vars = hashMapOf("FILES" to page.activity.filesDir.path)
        File(System.getProperty("calls")).forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            val o = JSONObject(vars.entries.fold(line) { s, (k, v) -> s.replace("\$$k", v) })
            if (o.has("host")) return@forEachLine println("> $o\n< ${host(page, o).also { (it as? JSONObject)?.let { d -> keep(vars, d) } }}")
            val method = o.getString("method")
            val options = o.optJSONObject("options") ?: JSONObject()
            println("> $method $options")
            if (method == "addListener") return@forEachLine page.listen(options.getString("eventName"))
            val r = page.call(method, options)
            if (r.getBoolean("success")) println("< ${(r.optJSONObject("data") ?: JSONObject()).also { keep(vars, it) }}")
            else r.getJSONObject("error").let { println("! ${it.optString("message")} (${it.optString("code")})") }
        }
    }

    /** A host line: what Android or the outside world does, or what it shows. */
    private fun host(page: Page, o: JSONObject): Any =
        (AppHost.run(page, o) ?: LibraryFiles.host(page, o) ?: NetHost.run(page, o) ?: playerHost(page, o) ?: FilesHost.run(o))
            .let { if (it == Unit) "done" else it }

    private fun keep(vars: HashMap<String, String>, data: JSONObject) =
        data.keys().forEach { k -> (data.get(k) as? String)?.let { vars[k] = it } }
}
