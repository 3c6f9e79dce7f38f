package app.syrodor.player.playback

import android.content.Context
import android.os.Looper
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer

/**
 * Предпрослушка для интерфейса: отрывок одного файла или переход между двумя.
 *
 * Переход рисуется как в Engine: у каждого плеера свой Fader, у пары — одни часы.
 * Все вызовы — с главного потока. onEnded — только когда предпрослушка кончилась сама.
 */
@OptIn(UnstableApi::class)
class Preview(private val ctx: Context, private val onEnded: () -> Unit) {

    /** Плееры текущей предпрослушки; последний — тот, чей конец её завершает. */
    private val players = ArrayList<ExoPlayer>()

    /** durationMs от fromMs; усиление не выше 0 дБ, как громкость деки. */
    fun snippet(uri: String, fromMs: Long, durationMs: Long, gainDb: Double) {
        stop()
        val p = player(uri, fromMs, Fader())
        p.volume = Math.pow(10.0, gainDb / 20.0).coerceAtMost(1.0).toFloat()
        at(p, fromMs + durationMs) { finish() }
        p.play()
    }

    /**
     * A from contextMs before aOutMs, the transition into B at bInMs, then aTailMs more of B.
     * gainDeltaDb is the overlay duck.
     */
    fun junction(
        aUri: String, aOutMs: Long, bUri: String, bInMs: Long, junction: String, durationMs: Long,
        curve: String, gainDeltaDb: Double, contextMs: Long, aTailMs: Long,
    ) {
        stop()
        // As in Engine.tick and txLength: cut and gapless are a 40 ms linear transition, the
        // others last at least 500 ms.
        val cut = junction == "cut" || junction == "gapless"
        val len = if (cut) 40L else durationMs.coerceAtLeast(500)
        val crv = if (cut) "linear" else curve
        val duck = Math.pow(10.0, gainDeltaDb / 20.0).toFloat()
        val fa = Fader(); val fb = Fader()
        // B is armed before it prepares, as in ensureAuxPrepared, so its first buffers are
        // already faded in.
        val clock = if (junction == "fadeOutIn") null else fb.armIn(junction, crv, len, duck)
        val a = player(aUri, (aOutMs - contextMs).coerceAtLeast(0), fa)
        val b = player(bUri, bInMs, fb)
        if (clock == null) {
            // fadeOutIn: A fades to silence, then B starts at full volume.
            at(a, aOutMs) { fa.armFadeOut(len) }
            at(a, aOutMs + len) { a.pause(); b.play() }
            at(b, bInMs + aTailMs) { finish() }
        } else {
            // A's fade follows what B has played on the shared clock, as in startTransition.
            at(a, aOutMs) { fa.armOut(clock, junction, crv, len, duck); clock.playing = true; b.play() }
            at(b, bInMs + len + aTailMs) { finish() }
        }
        a.play()
    }

    /** Останавливает без onEnded. */
    fun stop() { players.forEach { it.release() }; players.clear() }

    private fun finish() { stop(); onEnded() }

    /**
     * Runs action on the main thread when p's playback reaches ms. A message already on its way
     * when p is released is dropped, so it cannot touch a newer preview.
     */
    private fun at(p: ExoPlayer, ms: Long, action: () -> Unit) {
        p.createMessage { _, _ -> if (p in players) action() }
            .setLooper(Looper.getMainLooper()).setPosition(ms).send()
    }

    /** Плеер, собранный как дека Engine: Fader и эффекты деки в аудиосинке. */
    private fun player(uri: String, fromMs: Long, fader: Fader): ExoPlayer {
        // The live decks' effect settings, so mono and balance sound the same in a preview.
        val fx = SoundEffects(PlayerHub.engine?.soundFx ?: SoundEffects.Settings())
        val p = ExoPlayer.Builder(ctx, Engine.renderers(ctx, fader, fx)).build()
        p.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) = finish()
            // The end of the last player ends the preview early; A may end under B's tail.
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED && p === players.last()) finish()
            }
        })
        p.setMediaItem(MediaItem.fromUri(uri), fromMs)
        p.prepare()
        players += p
        return p
    }
}
