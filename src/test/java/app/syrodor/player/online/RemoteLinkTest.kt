/*
 * Drives remote control end to end. The page gets the test server's address and token, queues two
 * 20-second WAV tracks with playback on, and then turns on remoteLink. From there the test
 * alternates between sending pause, next, seek and play commands and waiting until the newest
 * state the server received shows their effect.
 */
package app.syrodor.player.online

import app.syrodor.player.host.AudioFiles
import app.syrodor.player.host.MediaControls
import app.syrodor.player.host.Page
import app.syrodor.player.host.RemoteServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The remote-control server's address and token, where the page keeps them. */
internal fun link(page: Page, server: RemoteServer) = page.ok("execute", JSONObject()
    .put("sql", "INSERT OR REPLACE INTO sync_state (k, v) VALUES ('url', ?), ('token', ?)")
    .put("params", JSONArray().put(server.base + "/").put("k1")))

/** remoteLink through the page. */
@RunWith(RobolectricTestRunner::class)
class RemoteLinkTest {
    /** Once playback starts the player's state reaches the server, and its commands move the player. */
    @Test
    fun remoteLink() {
        val page = Page()
        val server = RemoteServer(token = "k1")
        link(page, server)
        val items = JSONArray()
        for (key in listOf("a", "b")) {
            // Each file is 20 s of a 440 Hz tone, which matches the durationMs of 20_000 given
            // below.
            val wav = AudioFiles.makeWav(page.activity, "$key.wav", 20.0, 440.0)
            items.put(JSONObject().put("key", key).put("qid", "q$key").put("uri", wav.toString())
                .put("title", key).put("artist", "X").put("durationMs", 20_000))
        }
        page.ok("setQueue", JSONObject().put("items", items).put("play", true))
        MediaControls.run(page, 200)
        page.ok("remoteLink")
        // Waits, up to until's default timeout, for the server's newest state to pass check; while
        // no state has arrived yet, it counts as not met.
        fun last(check: (JSONObject) -> Boolean) = page.until { server.states.lastOrNull()?.let(check) == true }
        last { it.getString("key") == "a" && it.getBoolean("playing") }
        server.command("pause")
        last { it.getString("key") == "a" && !it.getBoolean("playing") }
        server.command("next")
        last { it.getString("key") == "b" }
        server.command("pause")
        last { it.getString("key") == "b" && !it.getBoolean("playing") }
        // Seeks half a track away, wrapped into the 20 000 ms track. At 3 500 ms it goes to 13
        // 500, and at 14 000 it goes to 4 000, so the jump is always 10 000 ms one way or the
        // other.
        val at = (server.states.last().getLong("positionMs") + 10_000) % 20_000
        server.command("seek", JSONObject().put("ms", at))
        last { it.getLong("positionMs") == at }
        server.command("play")
        // Playback may already have moved past the seek point, so only a lower bound is checked.
        last { it.getBoolean("playing") && it.getLong("positionMs") >= at }
        server.stop()
    }
}
