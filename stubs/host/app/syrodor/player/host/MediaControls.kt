// Stand-in for the system around the media session (stubs/): it creates the services the app has
// started, as Android does after startService (Robolectric only records the start), and plays the
// media controllers that reach the session (System UI's media controls, a headset) with their
// commands: play, pause, next, the favourite button, and play on an empty player (resumption).
package app.syrodor.player.host

import android.app.Service
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import androidx.media3.session.MediaController
import app.syrodor.player.playback.PlaybackService
import app.syrodor.player.playback.PlayerHub
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object MediaControls {
    private val running = HashMap<String, ServiceController<Service>>()

    /** Lets [ms] of looper time pass on [page]; each service the app starts meanwhile is created if new and started. */
    fun run(page: Page, ms: Long): Set<String> {
        val names = LinkedHashSet<String>()
        val end = SystemClock.uptimeMillis() + ms
        do { page.idle(20); startServices(page.activity, names) } while (SystemClock.uptimeMillis() < end)
        return names
    }

    private fun startServices(ctx: Context, names: MutableSet<String>) {
        val app = shadowOf(ctx.applicationContext as android.app.Application)
        while (true) {
            val intent = app.nextStartedService ?: return
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            running.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
                .withIntent(intent).startCommand(0, 1)
            names += name.substringAfterLast('.')
        }
    }

    private var controller: MediaController? = null

    /** Sends [command] through a controller connected to the live session (it stays connected, like
     *  System UI's); what the controller then shows. */
    fun send(page: Page, command: String): JSONObject {
        val c = controller?.takeIf { it.isConnected } ?: MediaController.Builder(page.activity, PlayerHub.session!!.token)
            .buildAsync().also { f -> while (!f.isDone) run(page, 20) }.get().also { controller = it }
        when (command) {
            "play" -> c.play()
            "pause" -> c.pause()
            "next" -> c.seekToNext()
            "favorite" -> c.sendCustomCommand(PlaybackService.FAVORITE, Bundle.EMPTY)
        }
        run(page, 300)
        return JSONObject().put("title", c.mediaMetadata.title).put("playing", c.playWhenReady)
            .put("index", c.currentMediaItemIndex).put("items", c.mediaItemCount)
            .put("buttons", JSONArray(c.mediaButtonPreferences.map { it.displayName }))
    }

    /** Disconnects the controller. */
    fun release() { controller?.release(); controller = null }
}
