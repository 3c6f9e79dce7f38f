/*
 * A media session service that exposes PlayerHub's shared player to system and external
 * controllers. onCreate sets up language and PlayerHub, builds the session with an app-opening
 * activity and a callback, registers it, shares it through PlayerHub and starts RemoteLink;
 * onDestroy undoes this. The callback adds a favorite command and heart button, toggles the
 * favorite when that command arrives, and restores the saved queue for resumption.
 */
package app.syrodor.player.playback

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import app.syrodor.player.core.Lang
import app.syrodor.player.online.RemoteLink
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * Медиасессия для экрана блокировки, наушников и других контроллеров.
 * Сам плеер берётся из PlayerHub.
 */
class PlaybackService : MediaSessionService() {

    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // Lang must be ready before heartButton builds its labels, and PlayerHub must be
        // initialized before player() is called.
        Lang.init(this)
        PlayerHub.init(this)
        val player = PlayerHub.player()

        // If the package has no launch intent, an empty Intent is used.
        val launch = packageManager.getLaunchIntentForPackage(packageName) ?: Intent()
        // FLAG_IMMUTABLE is required on newer Android versions. UPDATE_CURRENT refreshes an
        // existing PendingIntent with request code 0.
        val openApp = PendingIntent.getActivity(
            this, 0, launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        mediaSession = MediaSession.Builder(this, player)
            .setSessionActivity(openApp)
            .setCallback(Callback())
            .build()
        // Registers the session with the service so the service tracks it.
        addSession(mediaSession!!)
        // Lets other code reach the session; onDestroy sets this back to null.
        PlayerHub.session = mediaSession
        RemoteLink.start()
    }

    /**
     * Every controller gets the same session, which is null before onCreate and after onDestroy.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = mediaSession

    override fun onTaskRemoved(rootIntent: Intent?) {
        val p = mediaSession?.player
        // When the task is swiped away, the service stops unless playback is set to continue with
        // a non-empty queue.
        if (p?.playWhenReady != true || p.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        // Teardown runs in reverse order of setup: stop RemoteLink, unpublish the session, then
        // release it.
        RemoteLink.stop()
        PlayerHub.session = null
        mediaSession?.release()
        mediaSession = null
        super.onDestroy()
    }

    private inner class Callback : MediaSession.Callback {
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo):
            MediaSession.ConnectionResult {
            // FAVORITE is added to the default commands; without it, controllers could not send
            // the heart button's command.
            val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                .add(FAVORITE).build()
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session, controller)
                .setAvailableSessionCommands(commands)
                .setMediaButtonPreferences(listOf(heartButton(favorite = PlayerHub.favoriteCurrent)))
                .build()
        }

        override fun onCustomCommand(
            session: MediaSession, controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand, args: Bundle,
        ): ListenableFuture<SessionResult> {
            // The command is matched by its action string only.
            if (customCommand.customAction == ACTION_FAVORITE) {
                PlayerHub.toggleFavoriteFromNotification()
                return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
            }
            // Any other custom command goes to the default handling.
            return super.onCustomCommand(session, controller, customCommand, args)
        }

        override fun onPlaybackResumption(
            mediaSession: MediaSession, controller: MediaSession.ControllerInfo, isForPlayback: Boolean,
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            // With no saved state, the future fails and there is nothing to resume.
            val s = PlayerHub.loadSaved()
                ?: return Futures.immediateFailedFuture(UnsupportedOperationException("Нечего продолжать"))
            // Resumption starts at the saved index and position.
            return Futures.immediateFuture(
                MediaSession.MediaItemsWithStartPosition(s.items.map { it.toMediaItem() }, s.index, s.positionMs),
            )
        }
    }

    companion object {
        const val ACTION_FAVORITE = "app.syrodor.player.FAVORITE"
        /**
         * A single shared command with empty extras, used by heartButton and offered in onConnect.
         */
        val FAVORITE = SessionCommand(ACTION_FAVORITE, Bundle.EMPTY)

        /** Кнопка «избранное» для контроллеров сессии. */
        fun heartButton(favorite: Boolean): CommandButton =
            CommandButton.Builder(
                if (favorite) CommandButton.ICON_HEART_FILLED else CommandButton.ICON_HEART_UNFILLED,
            )
                .setDisplayName(
                    if (favorite)
                        Lang.t("Убрать из избранного", "Remove from Favorites")
                    else
                        Lang.t("В избранное", "Add to Favorites"),
                )
                .setSessionCommand(FAVORITE)
                .setSlots(CommandButton.SLOT_OVERFLOW)
                .build()

        /** Перерисовывает сердечко в кнопках сессии. */
        fun applyButtons(session: MediaSession, favorite: Boolean) {
            // Replaces the whole list with one heart button, so it must be called with the new
            // state after each toggle.
            session.setMediaButtonPreferences(listOf(heartButton(favorite)))
        }
    }
}
