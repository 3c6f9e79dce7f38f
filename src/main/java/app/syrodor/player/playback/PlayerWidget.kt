package app.syrodor.player.playback

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** Виджет плеера на домашнем экране; всё рисует WidgetUpdater. */
class PlayerWidget : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        WidgetUpdater.update(ctx)
    }
}
