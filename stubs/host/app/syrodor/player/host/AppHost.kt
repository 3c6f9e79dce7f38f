package app.syrodor.player.host

import android.graphics.drawable.ColorDrawable
import android.view.WindowInsets
import android.view.WindowManager
import app.syrodor.player.db.Database
import java.io.File
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * The start's look at what Android itself shows (stubs/): the window's state, the screens the app
 * opened, and a restart of the app over a damaged database file.
 */
object AppHost {
    fun run(page: Page, o: JSONObject): Any? = when (o.getString("host")) {
        "window" -> page.activity.window.let { w ->
            JSONObject()
                .put("background", (w.decorView.background as? ColorDrawable)?.color?.let { "#%06x".format(it and 0xffffff) })
                .put("orientation", page.activity.requestedOrientation)
                .put("systemBarsShown", w.insetsController!!.requestedVisibleTypes and
                    (WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()) != 0)
                .put("keepScreenOn", w.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        }
        "started" -> shadowOf(page.activity.application).nextStartedActivity?.let { "${it.action} ${it.dataString ?: ""}" }
        // The process ends and starts again with its database file damaged in between.
        "restartWithDamagedDb" -> {
            Database.io.submit {}.get()
            Database.getDb().close()
            Database::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            val file = page.activity.getDatabasePath("syrodor.db")
            file.writeBytes(ByteArray(4096) { 7 })
            Database.init(page.activity)
            File(page.activity.filesDir, "db-backup").list()!!.sorted()
        }
        else -> null
    }
}
