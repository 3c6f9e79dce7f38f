package app.syrodor.player.playback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Кнопки виджета: extra "action" (prev / pause / next) уходит в PlayerHub. */
class WidgetActionReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        // The process may have been started just for this broadcast, so the hub is set up first.
        PlayerHub.init(ctx)
        intent.getStringExtra("action")?.let(PlayerHub::control)
    }
}
