// The start's host lines for the player jobs (stubs/): what the device and the user do around the
// plugin calls, through the stand-ins AudioFiles, AudioOutputs, MediaControls and Launcher.
package app.syrodor.player.host

import android.media.audiofx.DynamicsProcessing
import android.os.Looper
import app.syrodor.player.playback.Engine
import app.syrodor.player.playback.PlayerHub
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Runs one `{"host": "<action>", ...}` line; its result. */
fun playerHost(page: Page, o: JSONObject): Any? = when (o.getString("host")) {
    "makeWav" -> AudioFiles.makeWav(page.activity, o.getString("name"), o.getDouble("seconds"),
        o.optDouble("hz", 440.0), o.optInt("silenceMs"))
    // Time passes: the services the app started are created as it goes ("fast": ten times faster).
    "wait" -> if (o.optBoolean("fast")) fastForward(o.getLong("ms")).let { MediaControls.run(page, 300) }
        else MediaControls.run(page, o.getLong("ms"))
    "controller" -> MediaControls.send(page, o.getString("command"))
    "plugOutput" -> AudioOutputs.plug(page.activity, o.getString("kind"))
    "unplugOutput" -> AudioOutputs.unplug(page.activity, o.getInt("id"))
    "record" -> AudioOutputs.record()
    "levels" -> AudioOutputs.levels()
    "placeWidget" -> Launcher.place(page.activity)
    "widget" -> Launcher.shown(page.activity)
    "tapWidget" -> Launcher.tap(page.activity, o.getString("button"))
    "decks" -> decks()
    else -> null
}

/**
 * Lets [ms] pass on the main looper at ten times the real pace, 100 ms at a time, so that the
 * players' threads keep up (a single jump leaves ExoPlayer without progress, an error).
 */
fun fastForward(ms: Long) = repeat((ms / 100).toInt()) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(10)
}

/** What the page cannot see: each deck of the engine, and the DynamicsProcessing on their audio session. */
fun decks(): JSONObject {
    val e = PlayerHub.engine!!
    val fx = Engine::class.java.getDeclaredField("fx").apply { isAccessible = true }.get(e) as DynamicsProcessing?
    return JSONObject().put("decks", JSONArray(e.decks.map { p ->
        JSONObject().put("active", p === e.active).put("playing", p.isPlaying).put("index", p.currentMediaItemIndex)
            .put("positionMs", p.currentPosition).put("volume", p.volume)
    })).put("dynamics", fx?.let { d ->
        JSONObject().put("inputGainDb", d.getInputGainByChannelIndex(0).toDouble())
            .put("eqDb", JSONArray((0 until 10).map { d.getPreEqBandByChannelIndex(0, it).gain.toDouble() }))
    })
}
