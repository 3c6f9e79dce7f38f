package app.syrodor.player.playback

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.audiofx.DynamicsProcessing
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import app.syrodor.player.analysis.Analyzer
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Движок воспроизведения: два ExoPlayer («колоды») и переходы между ними.
 *
 * Кроссфейд рисуется не громкостью, а в Fader — аудиопроцессоре каждой деки.
 *
 * DynamicsProcessing сидит на audio-session id, общем для обеих дек: эквалайзер
 * и лимитер обслуживают оба звучащих потока.
 */
@OptIn(UnstableApi::class)
class Engine(private val ctx: Context, private val events: Events) {

    interface Events {
        /** Активная дека сменилась. from/to — былая и нынешняя колода. */
        fun onActiveChanged(from: ExoPlayer, to: ExoPlayer, reason: String)
        fun onOutputsChanged(headphonesConnected: Boolean)
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * Generated once; every deck and the DynamicsProcessing share this id.
     */
    val sessionId: Int = ctx.getSystemService(AudioManager::class.java).generateAudioSessionId()

    // ---- настройки (всё, что прилетело из JS) ----
    /** off — без кроссфейда (gapless); иначе тип перехода по умолчанию. */
    var crossfadeMode = "off"; private set
    private var crossfadeMs = 6000L
    private var crossfadeCurve = "equalPower"
    /** Приглушение (дБ) для перехода с наложением. */
    private var overlayDuckDb = -9.0
    private var smartTransitions = true
    private var skipFadeMs = 250L
    private var normMode = "off"          // off | track | album
    private var targetLufs = -14.0
    private var eqEnabled = false
    private var eqPreampDb = 0.0
    private var eqBands = DoubleArray(10)
    private var profiles = JSONObject()  // имя выхода → { eq: {...} }
    /**
     * Задержка старта деки B: переход запускается на столько раньше.
     * Измеряется и усредняется с прежним значением.
     */
    private var startLatencyMs = 250L
    /** Тип текущего перехода — для журнала. */
    private var txType = "crossfade"
    private var manualFade = 1f   // множитель ручного фейда (skip/jump/смена скорости)
    /** Состояние ручного фейда: действие выполняется в тишине между out и in. */
    private var fadeAction: (() -> Unit)? = null
    /**
     * 0 — fading out, 1 — holding silence, 2 — fading in.
     */
    private var fadePhase = 0
    private var fadeFrom = 1f
    private var fadeStartAt = 0L
    private var fadeOutMs = 0L
    private var fadeHoldMs = 0L
    private var fadeInMs = 0L
    /** Скорость/тон, ждущие применения под фейдом. */
    private var pendingParams: PlaybackParameters? = null
    /**
     * Setting it updates deck volumes immediately.
     */
    var sleepFactor = 1f
        set(v) { field = v; applyVolumes() }
    /** A-B повтор; -1 — выключен. */
    private var abStart = -1L
    private var abEnd = -1L

    // ---- фадеры и звуковые эффекты ----
    private val faders = arrayOf(Fader(), Fader())
    /** Общие настройки эффектов; у каждой деки свой процессор. */
    val soundFx = SoundEffects.Settings()
    private val effectProcs = arrayOf(SoundEffects(soundFx), SoundEffects(soundFx))
    val decks: Array<ExoPlayer> = arrayOf(
        build(faders[0], effectProcs[0]),
        build(faders[1], effectProcs[1]),
    )

    var activeIndex = 0
        private set
    val active: ExoPlayer get() = decks[activeIndex]
    val aux: ExoPlayer get() = decks[1 - activeIndex]
    /**
     * Any player that is not decks[0] maps to the second fader.
     */
    private fun faderOf(p: ExoPlayer): Fader = faders[if (p === decks[0]) 0 else 1]
    private var preferredDevice: AudioDeviceInfo? = null
    private var txPending = false
    private var txPendingSince = 0L
    private var txCue = 0L
    private var txClock: Fader.Clock? = null

    private var txDur = 0L
    private var fadeOutStart = 0L
    private var fadeOutDur = 0L
    private var tail: ExoPlayer? = null   // уходящая дека во время перехода
    /** Выставляется в advance(), сбрасывается consumeAdvancing(). */
    private var advancing: Boolean = false

    private fun build(fader: Fader, fx: SoundEffects): ExoPlayer {
        val p = ExoPlayer.Builder(ctx, renderers(ctx, fader, fx))
            .setAudioAttributes(
                androidx.media3.common.AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                /* handleAudioFocus = */ false,
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_LOCAL)
            .build()
        // Both decks share one session, so the DynamicsProcessing attached to it covers both
        // streams.
        p.audioSessionId = sessionId
        p.addListener(object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Only the active deck's play state drives focus and the monitor.
                if (p !== active) return
                // Пауза активной деки обрывает идущий переход.
                if (!playWhenReady && tail != null) finishTail()
                // Focus is released only after a user pause; other pauses keep it, and so does the
                // pause of a transient focus loss, which ExoPlayer also reports as a user request.
                if (playWhenReady) requestFocus() else if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST && !resumeOnFocusGain) abandonFocusLater()
                if (playWhenReady) startMonitor()
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Звучать могут только активная дека и хвост перехода.
                if (isPlaying && p !== active && p !== tail) {
                    Log.w(TAG, "лишняя дека заиграла — останавливаю")
                    p.pause()
                }
            }
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Хвост перешёл на следующий трек — переход закончен.
                if (p === tail) { finishTail(); return }
                // Смена трека на активной деке (кроме смены плейлиста) обрывает переход.
                if (p === active && tail != null && reason != Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) finishTail()
                if (p === active) {
                    // A fade-out armed by fadeOutIn would otherwise keep the new track silent.
                    if (fadeOutStart > 0) { faderOf(p).clear() }
                    fadeOutStart = 0L
                    applyVolumes()
                    // Новый трек начинаем с его trimStart.
                    if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) {
                        val st = startOf(p, p.currentMediaItemIndex)
                        // The 50 ms tolerance skips the seek when advance() or jumpTo() already
                        // landed on trimStart.
                        if (st > 0 && p.currentPosition < st - 50) p.seekTo(st)
                    }
                }
            }
        })
        return p
    }

    // ---- аудиофокус ----
    private fun requestFocus() {
        main.removeCallbacks(abandonTask)
        if (hasFocus) return
        hasFocus = am.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (!hasFocus) Log.w(TAG, "audio focus denied")
    }
    private fun abandonFocusLater() { main.removeCallbacks(abandonTask); main.postDelayed(abandonTask, 30_000) }
    private var hasFocus = false
    private val abandonTask = Runnable {
        // Checked again when it runs, so resuming within the 30 s keeps focus.
        if (!active.playWhenReady) { am.abandonAudioFocusRequest(focusRequest); hasFocus = false }
    }

    private val focusListener = AudioManager.OnAudioFocusChangeListener { ch ->
        when (ch) {
            AudioManager.AUDIOFOCUS_LOSS -> { resumeOnFocusGain = false; pauseAll(); hasFocus = false }
            // Only a transient loss remembers whether to resume on regain.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> { resumeOnFocusGain = active.playWhenReady; pauseAll() }
            // Playback is ducked to 0.25 here, because setWillPauseWhenDucked(false) leaves
            // ducking to the app.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> { duck = 0.25f; applyVolumes() }
            AudioManager.AUDIOFOCUS_GAIN -> {
                duck = 1f; applyVolumes()
                // Возобновляем, только если играли до временной потери фокуса.
                if (resumeOnFocusGain) { resumeOnFocusGain = false; active.play() }
            }
        }
    }
    private val focusRequest: AudioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(),
        )
        .setOnAudioFocusChangeListener(focusListener, main)
        .setWillPauseWhenDucked(false)
        .build()
    private var resumeOnFocusGain = false
    private var duck = 1f
    /**
     * settle() first, so any pending fade action runs now, not after a later resume.
     */
    private fun pauseAll() { settle(); active.pause() }

    /**
     * Обрывает переход, fade-out и ручной фейд; отложенное действие фейда
     * выполняется сразу.
     */
    fun settle() {
        if (tail != null) finishTail()
        if (fadeOutStart > 0) { faderOf(active).clear() }
        fadeOutStart = 0L
        if (faderOf(active).plan != null) faderOf(active).clear()
        main.removeCallbacks(fadeTask)
        // fadeAction is cleared before it runs, so a settle() or fadeThen() inside the action does
        // not run it again.
        manualFade = 1f; fadeAction?.let { fadeAction = null; it() }; applyVolumes()
    }

    fun forEachDeck(block: (ExoPlayer) -> Unit) { decks.forEach(block) }

    // ---- transport ----
    fun play() {
        val p = active
        if (p.mediaItemCount == 0) return
        if (p.playbackState == Player.STATE_IDLE) p.prepare()
        // Трек доигран — начать заново с его начала (с учётом trim).
        if (p.playbackState == Player.STATE_ENDED) {
            p.seekTo(p.currentMediaItemIndex, startOf(p, p.currentMediaItemIndex))
        }
        requestFocus()
        applyVolumes()
        p.play()
        startMonitor()
    }
    fun pause() { settle(); active.pause() }
    fun skip(next: Boolean) {
        // Уровень до settle(): фейд пойдёт от него.
        val level = manualFade
        settle()
        val p = active
        // Skipping forward at the end of the queue does nothing.
        if (next && !p.hasNextMediaItem()) return
        val cur = p.currentMediaItemIndex
        // Назад в первые 3 с — предыдущий трек, дальше — на начало текущего.
        val target = when {
            next -> p.nextMediaItemIndex
            // The 3 s are counted from trimStart. Example: trimStart 2000 and position 4500 give
            // 2500 ms, so the skip goes to the previous track.
            p.currentPosition - startOf(p, cur) > 3000 -> cur
            p.previousMediaItemIndex != C.INDEX_UNSET -> p.previousMediaItemIndex
            else -> cur
        }
        // Если играет — переход к цели под фейдом.
        val act: () -> Unit = {
            if (tail != null) finishTail()
            val d = active
            if (target != C.INDEX_UNSET && target < d.mediaItemCount) d.seekTo(target, startOf(d, target))
            play()
        }
        // Fade out over skipFadeMs, run the action, then fade back in. A hold of 0 becomes the 16
        // ms minimum in fadeTask.
        if (p.isPlaying && skipFadeMs > 0) {
            manualFade = level; fadeThen(skipFadeMs, 0, skipFadeMs) { act() }
        } else act()
    }
    /** Прыжок на позицию очереди; play — сразу играть. */
    fun jumpTo(index: Int, play: Boolean) {
        val level = manualFade
        settle()
        val p = active
        if (index !in 0 until p.mediaItemCount) return
        val act: () -> Unit = {
            if (tail != null) finishTail()
            val d = active
            if (index < d.mediaItemCount) d.seekTo(index, startOf(d, index))
            if (play) play()
        }
        if (p.isPlaying && skipFadeMs > 0) {
            manualFade = level; fadeThen(skipFadeMs, 0, skipFadeMs) { act() }
        } else act()
    }
    /** out → действие → пауза holdMs → in. Новый фейд заменяет прежний. */
    private fun fadeThen(outMs: Long, holdMs: Long, inMs: Long, action: () -> Unit) {
        // Прежнее действие будет заменено — отложенные параметры применяем сейчас.
        if (fadeAction != null) applyPendingParams()
        fadeAction = action; fadeFrom = manualFade; fadePhase = 0
        fadeOutMs = outMs; fadeHoldMs = holdMs; fadeInMs = inMs
        fadeStartAt = SystemClock.elapsedRealtime()
        main.removeCallbacks(fadeTask); main.post(fadeTask)
    }
    private val fadeTask = object : Runnable {
        override fun run() {
            val now = SystemClock.elapsedRealtime()
            when (fadePhase) {
                0 -> {
                    // coerceAtLeast(1) avoids dividing by zero when the duration is 0.
                    val t = ((now - fadeStartAt).toFloat() / fadeOutMs.coerceAtLeast(1)).coerceIn(0f, 1f)
                    manualFade = fadeFrom * (1f - t); applyVolumes()
                    if (t < 1f) { main.postDelayed(this, 16); return }
                    val act = fadeAction; fadeAction = null; act?.invoke(); fadePhase = 1
                    fadeStartAt = now; main.postDelayed(this, fadeHoldMs.coerceAtLeast(16))
                }
                1 -> { fadePhase = 2; fadeStartAt = now; main.post(this) }
                else -> {
                    val t = ((now - fadeStartAt).toFloat() / fadeInMs.coerceAtLeast(1)).coerceIn(0f, 1f)
                    // Fade-in follows a sine curve from 0 to 1, for example 0.707 at the midpoint.
                    // Fade-out is linear from fadeFrom.
                    manualFade = Math.sin(t * Math.PI / 2).toFloat(); applyVolumes()
                    if (t < 1f) main.postDelayed(this, 16) else manualFade = 1f
                }
            }
        }
    }

    /** Границы повтора; start<0 — выключить. */
    fun setAbLoop(start: Long, end: Long) {
        abStart = start; abEnd = end
        if (start >= 0 && end > start) startMonitor()   // возврат к началу отрезка делает монитор
    }
    fun setPlaybackParams(speed: Float, pitch: Float) {
        val np = PlaybackParameters(speed.coerceIn(0.25f, 3f), pitch.coerceIn(0.25f, 3f))
        if (np == playbackParams) return
        // Во время фейда только запоминаем — применится в его действии.
        if (pendingParams != null) { pendingParams = np; return }
        // If another fade is already running, the change is applied at once without a fade of its
        // own.
        if (active.isPlaying && fadeAction == null) {
            pendingParams = np
            // 60 ms out, 300 ms of silence while the parameters change, then 160 ms in.
            fadeThen(60, 300, 160) { applyPendingParams() }
        } else decks.forEach { it.playbackParameters = np }
    }
    private fun applyPendingParams() {
        val np = pendingParams ?: return
        pendingParams = null
        // Both decks get the same parameters, so B starts a transition at the current speed.
        decks.forEach { it.playbackParameters = np }
    }
    /** Отложенные параметры, если есть, иначе текущие активной деки. */
    val playbackParams: PlaybackParameters
        get() = pendingParams ?: active.playbackParameters

    /** Сколько осталось до конца перехода; без перехода 0. */
    val transitionLeftMs: Long get() {
        if (tail == null) return 0L
        val clk = txClock
        // Example: txDur 6000 with 2,500,000 µs played leaves 3500 ms.
        return (txDur - (clk?.playedUs ?: 0) / 1000).coerceAtLeast(0L)
    }

    /** QItem по индексу; вне диапазона — null. */
    private fun itemAt(p: ExoPlayer, index: Int): QItem? {
        if (index !in 0 until p.mediaItemCount) return null
        return QItem.fromMediaItem(p.getMediaItemAt(index))
    }
    /** Начало трека с учётом trimStartMs. */
    fun startOf(p: ExoPlayer, index: Int): Long = itemAt(p, index)?.trimStartMs ?: 0L
    /** Прочитать и сбросить: true, если трек сменил advance(), а не пользователь. */
    fun consumeAdvancing(): Boolean { val v = advancing; advancing = false; return v }
    private fun advance(p: ExoPlayer, index: Int) {
        advancing = true; p.seekTo(index, startOf(p, index))
    }

    // ---- переходы ----
    class Tx(val type: String, val durationMs: Long, val curve: String, val outAtMs: Long?, val duckDb: Double)
    fun transitionFor(prev: QItem, next: QItem): Tx {
        // A per-track transition overrides everything, including crossfadeMode "off". Fields it
        // lacks fall back to the global settings.
        next.transitionIn?.let { t ->
            return Tx(t.optString("type", "crossfade"), t.optLong("durationMs", crossfadeMs),
                t.optString("curve", crossfadeCurve),
                if (t.has("outAtMs")) t.optLong("outAtMs") else null, t.optDouble("duckDb", overlayDuckDb))
        }
        if (crossfadeMode == "off") return Tx("gapless", 0, crossfadeCurve, null, 0.0)
        // Consecutive tracks of one album, for example trackNo 4 then 5, join gaplessly.
        if (smartTransitions && prev.album != null && prev.album == next.album
            && prev.trackNo != null && next.trackNo == prev.trackNo + 1)
            return Tx("gapless", 0, crossfadeCurve, null, 0.0)
        return Tx(crossfadeMode, crossfadeMs, crossfadeCurve, null, overlayDuckDb)
    }

    /** Где текущий трек «кончается» — с учётом trim и найденного аутро. */
    private fun effectiveEnd(p: ExoPlayer, item: QItem): Long {
        val hw = p.duration.takeIf { it != C.TIME_UNSET && it > 0 } ?: item.durationMs
        val full = item.trimEndMs?.let { minOf(it, hw) } ?: hw
        val outro = Loudness.get(item.key)?.outroMs ?: 0L
        // The outro is capped at 15 s, and trimEnd cannot exceed the real duration. Example:
        // duration 240000, trimEnd 230000 and outro 20000 give 215000.
        return full - outro.coerceAtMost(15_000)
    }
    /** Где следующий «начинается» — с учётом trim и найденного вступления. */
    private fun cueIn(item: QItem, tx: Tx): Long {
        // Свой переход у трека — только trimStart, без поиска вступления.
        if (item.transitionIn != null) return item.trimStartMs ?: 0L
        // The intro is skipped only for crossfade and overlay. It is capped at 10 s and never
        // starts before trimStart.
        val intro = if (tx.type != "crossfade" && tx.type != "overlay") 0L
                    else Loudness.get(item.key)?.introMs ?: 0L
        return maxOf(item.trimStartMs ?: 0L, intro.coerceAtMost(10_000))
    }
    /** Длительность перехода: не меньше 30 мс для cut/gapless, 500 мс для остальных. */
    private fun txLength(tx: Tx): Long {
        val min = if (tx.type == "cut" || tx.type == "gapless") 30L else 500L
        return tx.durationMs.coerceAtLeast(min)
    }
    /**
     * Готовит деку B к переходу. Если на ней уже нужный трек, а фейдер взведён
     * на вход тем же переходом, — ничего не трогаем.
     */
    private fun ensureAuxPrepared(nextIndex: Int, next: QItem, tx: Tx) {
        val b = aux
        // B mirrors A's queue by index, so nothing is prepared unless both decks hold the same
        // number of items.
        if (b.mediaItemCount != active.mediaItemCount) return
        val holds = b.currentMediaItem?.mediaId == next.qid &&
            b.currentMediaItemIndex == nextIndex
        val cue = cueIn(next, tx)
        // Фейдер должен быть взведён именно под этот переход.
        val fd = faderOf(b)
        val pl = fd.plan
        // durUs is in microseconds, so the length in ms is multiplied by 1000 to compare.
        val carries = pl != null && pl.role == Fader.Role.IN &&
            pl.type == tx.type && pl.durUs == txLength(tx) * 1000
        // Called on every tick for up to 20 s before the cue. This early return stops B from being
        // re-seeked and re-prepared every 40 ms.
        if (holds && carries &&
            b.playbackState != Player.STATE_IDLE && b.playbackState != Player.STATE_ENDED)
            return
        // B prepares silently; outside a transition, tick() also pauses it if it starts.
        b.playWhenReady = false
        fd.armIn(tx.type, tx.curve, txLength(tx), dbToLinear(tx.duckDb).toFloat())
        b.repeatMode = active.repeatMode
        b.seekTo(nextIndex, cue)
        b.prepare()
    }

    private fun startTransition(tx: Tx) {
        val a = active; val b = aux
        val len = txLength(tx)
        val duckGain = dbToLinear(tx.duckDb).toFloat()
        // Одни часы на пару: A от них глохнет, B от них растёт. Если B уже
        // взведён на вход — берём его часы.
        val fdB = faderOf(b)
        val bPlan = fdB.plan?.takeIf { it.role == Fader.Role.IN }
        // If ensureAuxPrepared already armed B for input, reuse B's clock so A's fade-out and B's
        // fade-in run on one timeline. Otherwise arm B now.
        val clock = bPlan?.clock ?: fdB.armIn(tx.type, tx.curve, len, duckGain)
        faderOf(a).armOut(clock, tx.type, tx.curve, len, duckGain)
        clock.playing = true
        txClock = clock
        // A stops at the end of its item instead of rolling into the next one, which B is already
        // playing.
        b.pauseAtEndOfMediaItems = false
        a.pauseAtEndOfMediaItems = true
        // txCue is B's position at the start and serves as the reference for measuring start
        // latency.
        tail = a; txPending = true; txPendingSince = SystemClock.elapsedRealtime(); txCue = b.currentPosition; txDur = len
        txType = tx.type
        Analyzer.holdUntil = SystemClock.elapsedRealtime() + len + 2500
        // Swap only after tail = a, so A's onIsPlayingChanged sees it as the tail and B's as
        // active, and neither is paused as a stray deck. Also before b.play(), so B's listener
        // callbacks treat it as active.
        activeIndex = 1 - activeIndex
        b.play(); events.onActiveChanged(a, b, "crossfade"); applyVolumes()
    }
    internal fun finishTail() {
        val t = tail ?: return
        // Tail is cleared before pausing it, so callbacks raised by that pause see no transition
        // and a nested call returns at once.
        tail = null
        Analyzer.holdUntil = 0
        txPending = false; txClock = null
        // Хвост на паузу, фейдеры обеих дек сбросить.
        t.pause(); t.pauseAtEndOfMediaItems = false
        faderOf(t).clear(); faderOf(active).clear()
        applyVolumes()
    }

    // ---- монитор времени: cue-out/cue-in/trim-end ----
    private var monitorOn = false
    /**
     * The flag stops a second post, which would double the tick rate.
     */
    fun startMonitor() { if (monitorOn) return; monitorOn = true; main.post(monitor) }
    private val monitor = object : Runnable {
        override fun run() {
            val p = active
            // The monitor keeps running while a tail plays, so tick can end the transition.
            val running = p.playWhenReady || tail != null
            if (!running) { monitorOn = false; return }
            tick(p)
            main.postDelayed(this, 40)
        }
    }

    private fun tick(p: ExoPlayer) {
        // Вне перехода вторая дека играть не должна.
        if (tail == null && aux.playWhenReady) aux.pause()
        tail?.let { t ->
            val now = SystemClock.elapsedRealtime()
            if (!p.playWhenReady) { finishTail(); return }
            // Замер задержки старта B.
            if (txPending) {
                // B counts as heard once it plays 30 ms past its cue. After 1500 ms the
                // measurement is dropped and the old estimate is kept.
                val heard = p.isPlaying && p.currentPosition >= txCue + 30
                if (heard || now - txPendingSince > 1500) {
                    txPending = false
                    val dt = now - txPendingSince
                    if (heard) {
                        // Averaged with the previous value and clamped to 0..800 ms. Example: old
                        // 250 ms and measured 410 ms give 330 ms.
                        startLatencyMs = ((startLatencyMs + dt) / 2).coerceIn(0, 800)
                    }
                    Log.d(TAG, "переход: B зазвучал через ${dt} мс${if (heard) "" else " (не дождались)"}, упреждение теперь ${startLatencyMs} мс")
                }
            }
            val playedMs = (txClock?.playedUs ?: 0) / 1000
            // The transition ends once the shared clock reaches txDur. It also ends if the clock
            // still reads 0 more than 5 s after the start.
            if (playedMs >= txDur || (playedMs == 0L && now - txPendingSince > 5000)) {
                Log.d(TAG, "переход окончен: $txType ${txDur} мс")
                finishTail()
            }
            return
        }
        if (!p.isPlaying) return

        val pos = p.currentPosition
        // A-B повтор: дойдя до конца отрезка — на начало.
        if (abStart >= 0 && abEnd > abStart && pos >= abEnd) { p.seekTo(abStart); return }
        val cur = itemAt(p, p.currentMediaItemIndex) ?: return
        val trimEnd = cur.trimEndMs
        // Повтор одного трека: по trimEnd — на его начало.
        if (p.repeatMode == Player.REPEAT_MODE_ONE) {
            // Repeat-one never starts a transition. Without trimEnd, the player repeats the track
            // itself.
            if (trimEnd != null && pos >= trimEnd) p.seekTo(startOf(p, p.currentMediaItemIndex))
            return
        }
        val nextIndex = p.nextMediaItemIndex
        if (nextIndex == C.INDEX_UNSET) {
            // On the last item, reaching trimEnd pauses and rewinds to trimStart.
            if (trimEnd != null && pos >= trimEnd) { p.pause(); p.seekTo(startOf(p, p.currentMediaItemIndex)) }
            return
        }
        val next = itemAt(p, nextIndex) ?: return
        val tx = transitionFor(cur, next)
        if (tx.type == "gapless" || tx.type == "cut") {
            // Без обрезки и своей точки выхода склейку делает сам плеер.
            val len = p.duration.takeIf { it != C.TIME_UNSET && it > 0 } ?: cur.durationMs
            val at = tx.outAtMs ?: trimEnd ?: run {
                // With no exit point, no trimEnd and no trimStart on the next track, return and
                // let the player's own item transition make the join. Otherwise cut 60 ms before
                // the end.
                if ((next.trimStartMs ?: 0L) <= 0L) return
                len - 60
            }
            if (pos >= at - 20_000) ensureAuxPrepared(nextIndex, next, tx)
            // A cut or gapless join is played as a 40 ms linear transition with no duck. 40 is
            // above txLength's 30 ms floor, so it stays 40.
            if (pos >= at - startLatencyMs) startTransition(Tx(tx.type, 40, "linear", tx.outAtMs, 0.0))
            return
        }
        if (tx.type == "fadeOutIn") {
            val end = effectiveEnd(p, cur)
            // The transition is at most half of the effective end. Example: end 200000 and dur
            // 6000 give a fade from 194000; for an 8 s track, dur is capped at 4000.
            val dur = tx.durationMs.coerceAtMost(end / 2)
            val at = tx.outAtMs ?: (end - dur)
            if (pos >= at && fadeOutStart == 0L) {
                // A non-zero fadeOutStart marks the fade-out as armed, so it is armed only once
                // per track.
                fadeOutStart = SystemClock.elapsedRealtime(); fadeOutDur = dur.coerceAtLeast(500)
                faderOf(p).armFadeOut(fadeOutDur)
            }
            // The next track is reached by seeking on the same deck once the fader goes silent.
            // onMediaItemTransition then clears the fader.
            if (fadeOutStart > 0 && faderOf(p).silent) advance(p, nextIndex)
            return
        }
        // crossfade (+overlay): хвост начинается, когда cur доигрывает своё
        val end = effectiveEnd(p, cur)
        val dur = tx.durationMs.coerceAtMost(end / 2)
        val at = tx.outAtMs ?: (end - dur)
        // B готовим заранее, за 20 с до точки перехода.
        if (pos >= at - 20_000) ensureAuxPrepared(nextIndex, next, tx)
        // Стартуем с упреждением на измеренную задержку старта.
        if (pos >= at - startLatencyMs) {
            // startTransition sets tail, so later ticks take the tail branch and the transition
            // cannot start twice.
            startTransition(Tx(tx.type, dur, tx.curve, tx.outAtMs, tx.duckDb))
        }
    }

    // ---- loudness ----
    private fun dbToLinear(db: Double) = Math.pow(10.0, db / 20.0)
    /** Громкость деки: усиление трека и нормализация за вычетом запаса DSP. */
    private fun gainOf(p: ExoPlayer): Float {
        val item = p.currentMediaItem?.let { QItem.fromMediaItem(it) } ?: return 1f
        val norm = Loudness.normalizationDb(item.key, normMode, targetLufs, item.sourceType == "album")
        // Deck volume is capped at 1.0, so loudness gain above unity comes only from the DSP input
        // boost, which is subtracted here. Example: gainDb 0, norm +4, preamp 6 gives -2 dB, or
        // 0.794.
        return dbToLinear(item.gainDb + norm - preampDb).coerceIn(0.0, 1.0).toFloat()
    }
    fun applyVolumes() {
        val common = duck * sleepFactor * manualFade
        val a = active; val t = tail
        a.volume = gainOf(a) * common
        // Outside a transition the second deck stays silent.
        if (t != null) t.volume = gainOf(t) * common else aux.volume = 0f // вне перехода вторая дека молчит
    }

    // ---- DynamicsProcessing: эквалайзер, входной гейн и лимитер ----
    private var fx: DynamicsProcessing? = null
    /** Запас, поднятый на входе DSP; gainOf его вычитает. */
    private var preampDb = 0.0
    /** EQ из настроек; применяется, если у выхода нет своего профиля. */
    private var defaultEq: JSONObject? = null

    val eqFrequencies: DoubleArray = doubleArrayOf(31.0, 62.0, 125.0, 250.0, 500.0, 1_000.0, 2_000.0, 4_000.0, 8_000.0, 16_000.0)

    private fun rebuildFx() {
        // При нормализации входной гейн поднимается на 6 дБ, лимитер держит пики.
        val loudBoost = if (normMode != "off") 6.0 else 0.0
        val need = eqEnabled || loudBoost > 0.0
        try {
            if (!need) { fx?.release(); fx = null; preampDb = 0.0; applyVolumes(); return }
            val d = fx ?: DynamicsProcessing(
                0, sessionId,
                DynamicsProcessing.Config.Builder(
                    DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
                    2, true, eqFrequencies.size, false, 0, false, 0, true,
                ).build(),
            ).also { fx = it }
            for (i in eqFrequencies.indices) {
                // Each band's cutoff is the geometric mean of its centre and the next one; the
                // last band goes up to 20 kHz. Example: 31 and 62 Hz give about 43.8 Hz.
                val f = if (i < eqFrequencies.size - 1) sqrt(eqFrequencies[i] * eqFrequencies[i + 1]) else 20_000.0
                // With EQ off but normalization on, bands are zeroed and the processor stays for
                // the input gain and limiter.
                val g = if (eqEnabled) eqBands.getOrElse(i) { 0.0 } else 0.0
                d.setPreEqBandAllChannelsTo(i, DynamicsProcessing.EqBand(true, f.toFloat(), g.toFloat()))
            }
            d.setLimiterAllChannelsTo(
                DynamicsProcessing.Limiter(true, true, 0, 1f, 60f, 10f, -1f, 0f),
            )
            d.setInputGainAllChannelsTo(((if (eqEnabled) eqPreampDb else 0.0) + loudBoost).toFloat())
            // Only the loudness boost is recorded; the EQ preamp is not compensated in deck
            // volume.
            d.setEnabled(true); preampDb = loudBoost
        } catch (t: Throwable) {
            // With no processor, preampDb returns to 0 so gainOf does not compensate for a boost
            // that is not applied.
            Log.w(TAG, "DynamicsProcessing недоступен", t); fx = null; preampDb = 0.0
        }
        applyVolumes()
    }

    // ---- настройки извне (из JS) ----
    fun setSettings(s: JSONObject) {
        s.optJSONObject("crossfade")?.let { c ->
            crossfadeMode = c.optString("mode", crossfadeMode)
            crossfadeMs = c.optLong("durationMs", crossfadeMs)
            crossfadeCurve = c.optString("curve", crossfadeCurve)
            overlayDuckDb = c.optDouble("duckDb", overlayDuckDb)
            smartTransitions = c.optBoolean("smart", smartTransitions)
            // Missing keys keep their current values.
            skipFadeMs = c.optLong("skipFadeMs", skipFadeMs)
        }
        s.optJSONObject("normalization")?.let { n ->
            normMode = n.optString("mode", normMode); targetLufs = n.optDouble("targetLufs", targetLufs) }
        s.optJSONObject("eq")?.let { applyEqJson(it) }
        s.optJSONObject("profiles")?.let { profiles = it }
        applyProfile()
        rebuildFx()
    }
    private fun applyEqJson(e: JSONObject) { defaultEq = e; setEq(e) }
    private fun setEq(e: JSONObject) {
        eqEnabled = e.optBoolean("enabled", false)
        eqPreampDb = e.optDouble("preampDb", 0.0)
        val arr = e.optJSONArray("bands")
        // There are always 10 bands; missing or invalid entries become 0.
        eqBands = DoubleArray(10) { i -> arr?.optDouble(i, 0.0) ?: 0.0 }
    }
    /** EQ профиля текущего выхода; нет профиля — общий. */
    private fun applyProfile() {
        val key = outputName()
        val eq = profiles.optJSONObject(key)?.optJSONObject("eq")
        // With no profile for this output, the general EQ is restored.
        if (eq != null) setEq(eq) else defaultEq?.let(::setEq)
        rebuildFx()
    }

    // ---- outputs ----
    fun outputs(): List<AudioDeviceInfo> {
        val wanted = buildSet {
            add(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP); add(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
            add(AudioDeviceInfo.TYPE_WIRED_HEADSET); add(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
            add(AudioDeviceInfo.TYPE_USB_HEADSET); add(AudioDeviceInfo.TYPE_USB_DEVICE)   // DAC
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { add(AudioDeviceInfo.TYPE_BLE_HEADSET); add(AudioDeviceInfo.TYPE_BLE_SPEAKER) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(AudioDeviceInfo.TYPE_BLE_BROADCAST)
        }
        return am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).filter { it.type in wanted }
    }
    private val am = ctx.getSystemService(AudioManager::class.java)
    private lateinit var deviceCallback: AudioDeviceCallback
    /**
     * Must stay below am, because initializers run in declaration order.
     */
    init {
        am.registerAudioDeviceCallback(object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) {
                applyProfile()
                events.onOutputsChanged(added.any { kindOf(it) == "bluetooth" || kindOf(it) == "wired" })
                // Флаг подключения наушников сбрасываем через 1,2 с.
                main.postDelayed({ events.onOutputsChanged(false) }, 1200)
            }
            override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
                val pd = preferredDevice
                // When the chosen device disappears, routing returns to the system's choice.
                if (pd != null && removed.any { it.id == pd.id }) setOutput(null)
                applyProfile(); events.onOutputsChanged(false)
            }
        }.also { deviceCallback = it }, main)
        rebuildFx()
    }
    fun setOutput(id: Int?) {
        // An unknown id gives null, which means the system picks the output.
        val d = id?.let { outputs().firstOrNull { o -> o.id == it } }
        preferredDevice = d
        for (p in decks) p.setPreferredAudioDevice(d)   // null = выбор системы
        applyProfile()
    }
    val preferredOutputId: Int? get() = preferredDevice?.id
    fun kindOf(d: AudioDeviceInfo): String = when (d.type) {
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER,
        AudioDeviceInfo.TYPE_BLE_BROADCAST -> "bluetooth"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET -> "wired"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
        AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE -> "usb"
        // Inputs and other devices (microphone, earpiece) are no output of the player's.
        else -> "other"
    }
    /** Имя текущего выхода — ключ профиля EQ. */
    fun outputName(): String {
        // Priority: the manual choice, then the actual media route, then the first suitable device
        // found.
        preferredDevice?.let { return nameOf(it) }                                                             // выбранный вручную
        routedMediaDevice()?.let { return nameOf(it) }                                                         // реальный маршрут медиа
        val outs = outputs()
        outs.firstOrNull { kindOf(it) == "bluetooth" }?.let { return "bt:${it.productName}" }
        if (outs.any { kindOf(it) == "wired" }) return "wired"
        if (outs.any { kindOf(it) == "usb" }) return "usb"
        return "speaker"
    }
    /** Для Bluetooth — "bt:" и имя устройства, иначе вид выхода. */
    private fun nameOf(d: AudioDeviceInfo): String =
        if (kindOf(d) == "bluetooth") "bt:${d.productName?.toString().orEmpty().ifBlank { "Bluetooth" }}" else kindOf(d)
    private fun routedMediaDevice(): AudioDeviceInfo? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return null // getAudioDevicesForAttributes — с API 33
        return try {
            val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
            val ids = outputs().map { it.id }.toSet()
            // The first routed device that is also in outputs().
            am.getAudioDevicesForAttributes(attrs).firstOrNull { it.id in ids }
        } catch (_: Exception) { null }
    }

    fun release() {
        am.unregisterAudioDeviceCallback(deviceCallback); am.abandonAudioFocusRequest(focusRequest)
        main.removeCallbacksAndMessages(null)
        fx?.release(); for (p in decks) p.release()
    }

    companion object {
        private const val TAG = "Engine"

        /** A deck's renderers: its Fader and SoundEffects process the stream in the audio sink. */
        fun renderers(ctx: Context, fader: Fader, fx: SoundEffects) = object : DefaultRenderersFactory(ctx) {
            override fun buildAudioSink(
                context: Context,
                enableFloatOutput: Boolean,
                enableAudioTrackPlaybackParams: Boolean,
            ): AudioSink = DefaultAudioSink.Builder(context)
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .setAudioProcessors(arrayOf<AudioProcessor>(fader, fx)).build()
        }
    }
}
