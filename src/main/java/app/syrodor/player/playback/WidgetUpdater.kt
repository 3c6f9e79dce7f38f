/*
 * Keeps the home-screen player widget in sync with playback: it builds the text, cover and button
 * intents and pushes them to every placed widget. Callers use request() to coalesce bursts of
 * state changes into a single update() 300 ms later on the main looper. update() prefers live
 * state from PlayerHub; when there is no current track it falls back to the saved queue and
 * position files. It then builds one RemoteViews per layout through build(). On Android 12 and
 * later the system picks the layout by size; on earlier versions the widget's reported minimum
 * height decides.
 */
package app.syrodor.player.playback

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.SizeF
import android.view.KeyEvent
import android.widget.RemoteViews

import androidx.media3.session.MediaButtonReceiver

import app.syrodor.player.R
import app.syrodor.player.core.Lang

import java.io.File

import org.json.JSONObject

/**
 * Обновляет виджет плеера. Состояние берётся из PlayerHub; сохранённый
 * файл очереди читается как запасной вариант, когда текущего трека нет.
 */
object WidgetUpdater {

    // Дебаунс: серия запросов за 300 мс даёт одно обновление.
    private val main = Handler(Looper.getMainLooper())
    /**
     * True while an update is already posted; extra calls to request() return early until that
     * runnable clears it, and the Context from the first call is the one used.
     */
    private var pending = false
    fun request(ctx: Context) {
        if (pending) return
        pending = true
        main.postDelayed({ pending = false; update(ctx) }, 300)
    }

    /**
     * Returns at once when no widget of this provider is placed, so it does no file, bitmap or
     * intent work in that case.
     */
    fun update(ctx: Context) {
        val app = ctx.applicationContext
        val mgr = AppWidgetManager.getInstance(app)
        val ids = mgr.getAppWidgetIds(ComponentName(app, PlayerWidget::class.java))
        if (ids.isEmpty()) return

        var title = "Amber"
        Lang.init(app)
        var artist = Lang.t("Нажми, чтобы выбрать музыку", "Tap to pick music")
        var artUri: String? = null
        var playing = false

        // An exception from PlayerHub is treated the same as having no current track, so the disk
        // fallback runs instead.
        val cur = try { PlayerHub.current() } catch (_: Exception) { null }
        if (cur != null) {
            // Живое состояние движка — источник правды.
            title = cur.title
            artist = cur.artist
            artUri = cur.artUri
            // Shows as playing only when an engine exists, it has an active player and
            // playWhenReady is true; a null engine gives false.
            playing = PlayerHub.engine?.active?.playWhenReady == true
        } else {
            // Текущего трека нет: читаем сохранённое состояние с диска.
            try {
                val q = File(app.filesDir, "queue.json")
                val pos = File(app.filesDir, "position.json")
                if (q.exists()) {
                    val items = JSONObject(q.readText()).optJSONArray("items")
                    // The saved index defaults to 0. It is clamped to the list bounds, so index 7
                    // with 5 items picks item 4. With an empty array the clamp gives 0,
                    // optJSONObject returns null and the default texts stay.
                    val i = if (pos.exists()) JSONObject(pos.readText()).optInt("index", 0) else 0
                    if (items != null) {
                        val item = items.optJSONObject(i.coerceIn(0, maxOf(0, items.length() - 1)))
                        if (item != null) {
                            // optString with a fallback keeps the default title or artist when the
                            // key is absent.
                            title = item.optString("title", title)
                            artist = item.optString("artist", artist)
                            // An empty string becomes null so no decode is attempted and the
                            // placeholder icon is shown.
                            artUri = item.optString("artUri").ifEmpty { null }
                        }
                    }
                }
            } catch (_: Exception) {}
        }

        // Одна обложка на обе раскладки: средний вариант ("_m") вместо крупного ("_l").
        val art = artUri?.let {
            try {
                // Only the path part of the URI is passed to decodeFile; a failed decode yields
                // null, which build() turns into the launcher foreground icon.
                val path = Uri.parse(it.replace("_l.webp", "_m.webp")).path
                if (path != null) BitmapFactory.decodeFile(path) else null
            } catch (_: Exception) { null }
        }

        // Each PendingIntent gets its own request code (10 here, 111 to 113 for receiver actions,
        // 12 for the media key). This keeps FLAG_UPDATE_CURRENT from merging them into one intent.
        val open = PendingIntent.getActivity(app, 10,
            app.packageManager.getLaunchIntentForPackage(app.packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val prev = widgetAction(app, "prev", 11)
        // While playing, the button sends a "pause" action to WidgetActionReceiver. Otherwise it
        // sends a media PLAY key event to the media button receiver.
        val play = if (playing) widgetAction(app, "pause", 12)
                   else mediaButton(app, KeyEvent.KEYCODE_MEDIA_PLAY, 12)
        val next = widgetAction(app, "next", 13)

        // The map keys are sizes in dp; one RemoteViews object carries both layouts for all widget
        // ids at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Responsive: система сама выбирает раскладку под размер виджета.
            val views = RemoteViews(mapOf(
                SizeF(180f, 50f) to build(app, title, artist, art, playing, open, prev, play, next, R.layout.widget_player),
                SizeF(180f, 100f) to build(app, title, artist, art, playing, open, prev, play, next, R.layout.widget_player_tall),
            ))
            mgr.updateAppWidget(ids, views)
        } else {
            for (id in ids) {
                val opts = mgr.getAppWidgetOptions(id)
                // A missing min-height option defaults to 110, which is at least 100, so such
                // widgets get the tall layout.
                val tall = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110) >= 100
                mgr.updateAppWidget(id, build(app, title, artist, art, playing, open,
                    prev, play, next,
                    if (tall) R.layout.widget_player_tall else R.layout.widget_player))
            }
        }
    }

    private fun build(
        app: Context, title: String, artist: String, art: Bitmap?, playing: Boolean,
        open: PendingIntent, prev: PendingIntent, play: PendingIntent, next: PendingIntent,
        layout: Int,
    ): RemoteViews {
        val v = RemoteViews(app.packageName, layout)
        v.setTextViewText(R.id.widget_title, title)
        v.setTextViewText(R.id.widget_artist, artist)
        if (art != null) v.setImageViewBitmap(R.id.widget_cover, art)
        else v.setImageViewResource(R.id.widget_cover, R.drawable.ic_launcher_fg)
        v.setImageViewResource(
            R.id.widget_play,
            if (playing) R.drawable.ic_widget_pause else R.drawable.ic_widget_play,
        )
        v.setContentDescription(R.id.widget_cover, Lang.t("Обложка", "Cover"))
        v.setContentDescription(R.id.widget_prev, Lang.t("Предыдущий", "Previous"))
        v.setContentDescription(R.id.widget_play, Lang.t("Играть или пауза", "Play or pause"))
        v.setContentDescription(R.id.widget_next, Lang.t("Следующий", "Next"))
        // The root click opens the app; the three buttons set their own click intents, so taps on
        // them do not trigger it.
        v.setOnClickPendingIntent(R.id.widget_root, open)
        v.setOnClickPendingIntent(R.id.widget_prev, prev)
        v.setOnClickPendingIntent(R.id.widget_play, play)
        v.setOnClickPendingIntent(R.id.widget_next, next)
        return v
    }

    /** Кнопка, идущая через WidgetActionReceiver. */
    private fun widgetAction(ctx: Context, action: String, req: Int): PendingIntent =
        PendingIntent.getBroadcast(ctx, req + 100,
            Intent(ctx, WidgetActionReceiver::class.java).putExtra("action", action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /** Медиа-кнопка под нужный кейкод. */
    private fun mediaButton(ctx: Context, keyCode: Int, req: Int): PendingIntent {
        // Only an ACTION_DOWN key event is included, addressed explicitly to the media button
        // receiver component.
        val intent = Intent(Intent.ACTION_MEDIA_BUTTON)
            .setComponent(ComponentName(ctx, MediaButtonReceiver::class.java))
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        return PendingIntent.getBroadcast(ctx, req, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
