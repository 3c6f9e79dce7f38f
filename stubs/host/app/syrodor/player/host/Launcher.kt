// Stand-in for the home-screen launcher (stubs/): it places the player widget through Robolectric's
// AppWidgetManager (which runs the provider's onUpdate and keeps the views the app sends), shows
// the widget's texts and taps its buttons, whose pending intents reach the app's receivers.
package app.syrodor.player.host

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.TextView
import app.syrodor.player.R
import app.syrodor.player.playback.PlayerWidget
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

object Launcher {
    private var widgetId = 0

    fun place(ctx: Context) {
        widgetId = shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(PlayerWidget::class.java, R.layout.widget_player)
    }

    /** The placed widget's title and artist as shown. */
    fun shown(ctx: Context): JSONObject {
        val v = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(widgetId)
        return JSONObject().put("title", v.findViewById<TextView>(R.id.widget_title).text)
            .put("artist", v.findViewById<TextView>(R.id.widget_artist).text)
    }

    /** Taps the widget's prev, play or next button. */
    fun tap(ctx: Context, button: String) {
        val id = mapOf("prev" to R.id.widget_prev, "play" to R.id.widget_play, "next" to R.id.widget_next).getValue(button)
        shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(widgetId).findViewById<android.view.View>(id).performClick()
    }
}
