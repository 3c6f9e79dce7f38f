/*
 * Hosts a single two-deck playback engine for the whole app process and ties it to play tracking,
 * favorites, loudness analysis, remote control and on-disk persistence. The engine is built lazily
 * by engine(), which attaches a DeckListener to each deck and restores the saved queue. Queue
 * changes go through setQueue or editQueue, which apply the same change to every deck while inEdit
 * is set, bump rev, schedule a debounced save, emit state and prefetch analysis. Deck callbacks
 * from the active deck drive the tracker, favorite refresh, position saving and state JSON sent to
 * listeners and RemoteLink. init must run first, because app, tracker and analyzer are lateinit;
 * file and database work is handed to Database.io, while the timers and callbacks run through the
 * main-thread handler.
 */
package app.syrodor.player.playback

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import app.syrodor.player.analysis.Analyzer
import app.syrodor.player.db.Database
import app.syrodor.player.online.RemoteLink
import app.syrodor.player.tracking.PlayTracker
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * App-lifetime host for the playback engine; owns queue and position
 * persistence.
 */
object PlayerHub {
  private const val TAG = "PlayerHub"

  /**
   * Assigned once in init; reading it before init throws UninitializedPropertyAccessException, as
   * does reading tracker.
   */
  lateinit var analyzer: Analyzer
    private set
  lateinit var tracker: PlayTracker
    private set
  /** True while the hub itself edits the decks' queues; timeline changes
   *  during it are not mirrored to the other deck. */
  private var inEdit = false
  /**
   * Set only through setAudioSettings; onOutputsChanged reads it to decide whether reconnecting
   * headphones restarts playback.
   */
  private var autoResume = false
  /**
   * Makes init idempotent; only the first call builds the tracker and analyzer and wires
   * RemoteLink.
   */
  private var initialized = false
  private lateinit var app: Context

  /**
   * Stays null until the first engine() call, so functions that read engine? fall back to defaults
   * before then, while those that call engine() create it.
   */
  var engine: Engine? = null
    private set
  /** Bumped on every queue mutation; reported to clients. */
  var rev: Int = 0
    private set
  /** Live while the playback service exists. */
  var session: MediaSession? = null
    set(value) {
      // Applying the buttons as soon as a session arrives shows the current favoriteCurrent value
      // without waiting for a track change.
      field = value
      if (value != null) updateButtons()
    }

  /**
   * Does not create the engine; that happens on the first call that needs it, such as player(),
   * play() or snapshotJson().
   */
  fun init(ctx: Context) {
    if (initialized) return
    initialized = true
    app = ctx.applicationContext
    Database.init(app)
    tracker = PlayTracker(app).also { t ->
      t.onLogged = { e ->
        val j = JSONObject().put("id", e.id).put("key", e.key)
          .put("startedAt", e.startedAt).put("listenedMs", e.listenedMs)
          .put("endReason", e.endReason).put("counted", e.counted)
        listeners.forEach { it.onPlayLogged(j) }
      }
      // The lambdas read engine lazily, so before the engine exists the tracker sees position 0
      // and output "unknown".
      t.init(
        position = { engine?.active?.currentPosition ?: 0L },
        output = { engine?.outputName() ?: "unknown" },
      )
    }
    // Progress is posted to the main handler, so listeners always get onAnalysis on the main
    // thread whatever thread the analyzer reports from.
    analyzer = Analyzer(app) { done, total, key ->
      main.post {
        val j = JSONObject().put("done", done).put("total", total).put("key", key)
        listeners.forEach { it.onAnalysis(j) }
      }
    }
    // Loaded on the io executor so that init does not block on it.
    Database.io.execute { Loudness.load() } // memory cache for the crossfade decider
    // RemoteLink reaches the hub only through these two lambdas: one pulls state and one pushes
    // commands.
    RemoteLink.stateSource = { remoteState() }
    RemoteLink.commandSink = { cmd, args -> remoteCommand(cmd, args) }
  }

  /**
   * engine is assigned before the listeners are attached and restore runs, so
   * DeckListener.isActive already compares against this engine's active deck during restore.
   */
  private fun engine(): Engine {
    engine?.let { return it }
    val e = Engine(app, engineEvents)
    engine = e
    e.decks.forEach { p -> p.addListener(DeckListener(p)) }
    restore(e)
    return e
  }

  /**
   * Creates the engine and restores the saved queue if needed; current() and queue() never do.
   */
  fun player(): ExoPlayer = engine().active

  /**
   * Returns null when there is no engine or the active deck's queue is empty.
   */
  fun current(): QItem? = engine?.active?.let { p ->
    if (p.mediaItemCount == 0) null else p.currentMediaItem?.let(QItem::fromMediaItem)
  }

  fun queue(): List<QItem> = engine?.active?.let { p ->
    (0 until p.mediaItemCount).map { QItem.fromMediaItem(p.getMediaItemAt(it)) }
  } ?: emptyList()

  // ---- listeners ---------------------------------------------------------

  interface Listener {
    fun onState(state: JSONObject)
    @Throws(JSONException::class)
    fun onAnalysis(event: JSONObject)
    @Throws(JSONException::class)
    fun onNotificationAction(event: JSONObject)
    @Throws(JSONException::class)
    fun onPlayLogged(event: JSONObject)
    fun onOutputs(event: JSONObject)
    /** Radio watchdog: deck running low. */
    @Throws(JSONException::class)
    fun onQueueLow(event: JSONObject) {}
  }
  /**
   * Copy-on-write iteration lets a listener add or remove listeners during a forEach without a
   * ConcurrentModificationException.
   */
  val listeners = CopyOnWriteArraySet<Listener>()
  internal val main = Handler(Looper.getMainLooper())

  /**
   * The same JSONObject instance is passed to every listener, then only its playing flag goes to
   * RemoteLink.
   */
  private fun emitState() {
    val s = stateJson()
    listeners.forEach { it.onState(s) }
    RemoteLink.stateChanged(s.optBoolean("playing"))
  }

  /** Remote state: the current item plus a window of queue keys around it
   *  (20 before, up to 300 after). */
  private fun remoteState(): JSONObject? {
    // Returns null when there is no engine, an empty queue or no current item, so RemoteLink gets
    // no partial state.
    val p = engine?.active ?: return null
    if (p.mediaItemCount == 0) return null
    val cur = current() ?: return null
    val idx = p.currentMediaItemIndex
    // Window example: index 50 in 100 items gives from 30 and to 100, so "index" is 20. Index 5
    // gives from 0 and to min(count, 305).
    val from = maxOf(0, idx - 20)
    val to = minOf(p.mediaItemCount, idx + 300)
    val keys = JSONArray()
    for (i in from until to) keys.put(QItem.fromMediaItem(p.getMediaItemAt(i)).key)
    val st = p.playbackState
    // The player reports C.TIME_UNSET until the timeline is known; the queue item's own duration
    // stands in until then.
    val dur = if (p.duration != C.TIME_UNSET && p.duration > 0) p.duration else cur.durationMs
    // The position is clamped to [0, dur], and the upper bound is at least 0, so a zero duration
    // always reports position 0.
    return JSONObject().put("key", cur.key).put("title", cur.title).put("artist", cur.artist).apply {
      cur.album?.let { put("album", it) }
    }.put("durationMs", dur)
      .put("positionMs", p.currentPosition.coerceIn(0, maxOf(0, dur)))
      .put("playing", p.playWhenReady && (st == Player.STATE_READY || st == Player.STATE_BUFFERING))
      .put("queue", keys)
      .put("index", idx - from)
      .put("source", cur.json.optJSONObject("source") ?: JSONObject().put("type", "library"))
      .put("repeat", repeatName(p.repeatMode))
      .put("rev", rev)
  }

  /**
   * Commands arriving before the engine exists are dropped, so a remote client can never create
   * the engine. Unknown commands and a seek without "ms" are ignored.
   */
  private fun remoteCommand(cmd: String, args: JSONObject?) {
    if (engine == null) return
    when (cmd) {
      "toggle", "play", "pause", "next", "prev" -> control(cmd)
      "seek" -> if (args != null && args.has("ms")) seekTo(args.optLong("ms"))
    }
  }

  /**
   * Does nothing without a live session; the session setter applies the buttons again when one
   * arrives.
   */
  private fun updateButtons() {
    session?.let { PlaybackService.applyButtons(it, favoriteCurrent) }
  }

  /**
   * Written by toggleFavoriteFromNotification, setFavoriteState and refreshFavorite, and read when
   * notification buttons are applied.
   */
  var favoriteCurrent = false
    private set
  /** Periodic save timer: start when playing, stop when paused — no wakeups idle. */
  private val positionTask = object : Runnable {
    override fun run() {
      savePosition()
      if (engine?.active?.isPlaying == true) main.postDelayed(this, 15_000)
    }
  }

  /** Engine callbacks: active-deck changes rebind the session + notifications,
   *  output changes propagate to clients. */
  private val engineEvents = object : Engine.Events {
    // Called when the engine moves playback from one deck to the other; the previous play closes
    // as "crossfade" before the session follows the new deck.
    override fun onActiveChanged(from: ExoPlayer, to: ExoPlayer, reason: String) {
      // A transition handed playback to the other deck: close the running play
      // and rebind the session to the new active player.
      tracker.finish("crossfade")
      session?.player = to
      val cur = current()
      // Starts a new tracked play only if the new deck is playing or about to play, so a handover
      // to a paused deck is not counted.
      if (to.isPlaying || to.playWhenReady) tracker.onPlayingChanged(true, cur?.key, cur?.durationMs ?: 0, cur?.sourceType, cur?.sourceId)
      refreshFavorite()
      savePosition()
      emitState()
      checkQueueLow()
      // Re-run the analysis prefetch once the transition has finished.
      main.postDelayed({ prefetchAnalysis() }, (engine?.transitionLeftMs ?: 0) + 1500)
    }
    // Every output change is reported to listeners. Auto-resume needs the setting on, headphones
    // connected, playback not requested, a non-empty queue and a pause within the last 180 minutes
    // (10,800,000 ms).
    override fun onOutputsChanged(headphonesConnected: Boolean) {
      listeners.forEach { it.onOutputs(outputsJson()) }
      val p = engine?.active ?: return
      if (autoResume && headphonesConnected && !p.playWhenReady && p.mediaItemCount > 0 &&
        System.currentTimeMillis() - pausedAt < 180 * 60_000L) {
        main.postDelayed({ play() }, 1200)
      }
    }
  }
  /**
   * Stays 0 until the first recorded pause, so the elapsed-time check in onOutputsChanged fails
   * before then.
   */
  private var pausedAt = 0L

  /** Re-key queue items on both decks; saves the queue if any item changed. */
  fun remapKeys(map: Map<String, String>) {
    if (map.isEmpty()) return
    main.post {
      val e = engine ?: return@post
      var changed = false
      e.forEachDeck { p ->
        for (i in 0 until p.mediaItemCount) {
          val q = QItem.fromMediaItem(p.getMediaItemAt(i))
          map[q.key]?.let { q.rekey(it); changed = true }
        }
      }
      if (changed) saveQueueSoon()
    }
  }

  // ---- state -------------------------------------------------------------

  fun stateJson(): JSONObject {
    // Safe to call before the engine exists; every field then falls back to an idle default.
    val p = engine?.active
    val st = p?.playbackState ?: Player.STATE_IDLE
    // Duration is C.TIME_UNSET until the timeline is known; clients never get
    // that sentinel, the queue item's duration stands in for it.
    val raw = p?.duration ?: C.TIME_UNSET
    return JSONObject()
      .put("rev", rev)
      .put("index", if (p == null || p.mediaItemCount == 0) -1 else p.currentMediaItemIndex)
      .put("playing", p != null && p.playWhenReady &&
        (st == Player.STATE_READY || st == Player.STATE_BUFFERING))
      .put("buffering", st == Player.STATE_BUFFERING)
      .put("positionMs", p?.currentPosition ?: 0)
      .put("positionAt", System.currentTimeMillis())
      .put("durationMs", if (raw == C.TIME_UNSET || raw <= 0) (current()?.durationMs ?: 0L) else raw)
      .put("repeat", repeatName(p?.repeatMode ?: Player.REPEAT_MODE_OFF))
      .put("sleepAt", sleepAt)
      .put("sleepEndOfTrack", sleepEndOfTrack)
      .put("speed", engine?.playbackParams?.speed ?: 1f)
      .put("pitch", engine?.playbackParams?.pitch ?: 1f)
      .put("effects", engine?.soundFx?.json() ?: JSONObject())
      .put("output", engine?.outputName() ?: "speaker")
      .put("transitionMs", engine?.transitionLeftMs ?: 0)
  }

  @Throws(JSONException::class)
  fun snapshotJson(): JSONObject {
    engine()
    return stateJson().put("queue", JSONArray().also { a ->
      queue().forEach { a.put(it.json) }
    })
  }

  /**
   * Any mode other than ONE or ALL maps to "off", which setRepeat and restore map back to
   * REPEAT_MODE_OFF.
   */
  private fun repeatName(mode: Int) = when (mode) {
    Player.REPEAT_MODE_ONE -> "one"
    Player.REPEAT_MODE_ALL -> "all"
    else -> "off"
  }

  // ---- queue mutations ---------------------------------------------------

  private fun edit(settle: Boolean, block: (Engine) -> Unit): Int {
    val e = engine()
    // Land a running transition before structural edits.
    if (settle) e.settle()
    inEdit = true
    try { block(e) } finally { inEdit = false }
    rev++
    saveQueueSoon()
    emitState()
    prefetchAnalysis()
    return rev
  }

  fun setQueue(items: List<QItem>, index: Int, positionMs: Long, play: Boolean): Int {
    // The running play closes as "replaced" before the decks are rewritten, so it is attributed to
    // the old queue.
    tracker.finish("replaced")
    val e = engine()
    e.settle()
    inEdit = true
    try {
      // Clamped into range. Example: 3 items with index 7 gives 2, and an empty list gives 0.
      val i = index.coerceIn(0, maxOf(0, items.size - 1))
      val active = e.active
      // A positive positionMs wins; otherwise playback starts at the chosen item's trimStartMs, or
      // 0 if that is missing.
      val posItem = if (positionMs > 0) positionMs else items.getOrNull(i)?.trimStartMs ?: 0
      // Both decks load the same queue; only the active one stays loaded.
      e.forEachDeck { p ->
        p.setMediaItems(items.map(QItem::toMediaItem), i, posItem)
        // The inactive deck keeps the same items but is stopped, so only the active deck holds
        // loaded media.
        if (p !== active) p.stop()
      }
      active.prepare()
    } finally { inEdit = false }
    rev++
    saveQueueSoon()
    emitState()
    prefetchAnalysis()
    // rev is captured before play() is called, and that captured revision is what the caller
    // receives.
    val r = rev
    if (play) play()
    return r
  }

  /**
   * Ops are applied in array order, each one to every deck. Unknown ops are skipped, and unlike
   * setQueue no running transition is settled first.
   */
  fun editQueue(edits: JSONArray): Int {
    val e = engine()
    inEdit = true
    try {
      for (i in 0 until edits.length()) {
        val o = edits.getJSONObject(i)
        when (o.optString("op")) {
          "insert" -> {
            val items = parseItems(o.optJSONArray("items"))
            e.forEachDeck { p ->
              val at = o.optInt("at").coerceIn(0, p.mediaItemCount)
              p.addMediaItems(at, items.map(QItem::toMediaItem))
            }
          }
          "remove" -> e.forEachDeck { p ->
            val idx = o.optInt("index")
            if (idx in 0 until p.mediaItemCount) p.removeMediaItem(idx)
          }
          "move" -> e.forEachDeck { p ->
            val n = p.mediaItemCount
            val from = o.optInt("from"); val to = o.optInt("to")
            // The move happens only if both positions are valid for that deck; otherwise the op is
            // silently skipped.
            if (from in 0 until n && to in 0 until n) p.moveMediaItem(from, to)
          }
          "replaceUpcoming" -> {
            val items = parseItems(o.optJSONArray("items"))
            // The current index is read once from the active deck and used on both decks. Example:
            // current 2 with 6 items removes indices 3 to 5, then appends the new items.
            val cur = e.active.currentMediaItemIndex
            e.forEachDeck { p ->
              if (cur + 1 < p.mediaItemCount) p.removeMediaItems(cur + 1, p.mediaItemCount)
              p.addMediaItems(items.map(QItem::toMediaItem))
            }
          }
        }
      }
      // An idle active deck with items needs prepare() to pick up the edited queue.
      val a = e.active
      // Without prepare, an idle deck would hold the edited queue but could not start playing it.
      if (a.playbackState == Player.STATE_IDLE && a.mediaItemCount > 0) a.prepare()
    } finally { inEdit = false }
    rev++
    saveQueueSoon()
    emitState()
    prefetchAnalysis()
    return rev
  }

  /**
   * Null arrays give an empty list, and entries that are not JSON objects are dropped.
   */
  fun parseItems(arr: JSONArray?): List<QItem> {
    if (arr == null) return emptyList()
    return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::QItem) }
  }

  /**
   * The service is started before playback so a media session exists for the notification.
   */
  fun play() { ensureService(); engine().play() }

  fun skipTo(index: Int, play: Boolean) {
    val e = engine()
    // Out-of-range indices are ignored, and the service is started only when the jump should also
    // play.
    if (index !in 0 until e.active.mediaItemCount) return
    if (play) ensureService()
    e.jumpTo(index, play)
  }

  /**
   * "toggle" treats an ended deck as not playing, so toggling after the queue ends calls play().
   * Unknown actions do nothing.
   */
  fun control(action: String) {
    val e = engine()
    when (action) {
      "play" -> play()
      "pause" -> e.pause()
      "toggle" -> if (e.active.playWhenReady && e.active.playbackState != Player.STATE_ENDED) e.pause() else play()
      "next" -> e.skip(true)
      "prev" -> e.skip(false)
      "stop" -> { tracker.finish("stopped"); e.pause(); e.active.seekTo(0) }
    }
  }

  /**
   * Settles any transition first so the seek lands on the deck that stays active; negative values
   * become 0.
   */
  fun seekTo(ms: Long) {
    val e = engine()
    e.settle()
    e.active.seekTo(ms.coerceAtLeast(0))
  }

  /**
   * Applied to both decks so a crossfade handover keeps the mode, and the position file is saved
   * because it stores repeat.
   */
  fun setRepeat(mode: String) {
    val m = when (mode) { "one" -> Player.REPEAT_MODE_ONE; "all" -> Player.REPEAT_MODE_ALL; else -> Player.REPEAT_MODE_OFF }
    engine().forEachDeck { it.repeatMode = m }
    savePosition()
  }

  fun setAbLoop(start: Long, end: Long) {
    engine().setAbLoop(start, end)
  }

  fun setPlaybackParams(speed: Float, pitch: Float) {
    engine().setPlaybackParams(speed, pitch)
    emitState()
  }

  fun setEffects(fx: JSONObject) {
    engine().soundFx.set(fx)
    emitState()
  }

  /**
   * A missing "autoResume" key keeps the current value; the whole object is also passed to the
   * engine.
   */
  fun setAudioSettings(s: JSONObject) {
    autoResume = s.optBoolean("autoResume", autoResume)
    engine().setSettings(s)
  }

  // ---- outputs -----------------------------------------------------------

  fun outputsJson(): JSONObject {
    val e = engine()
    val arr = JSONArray()
    for (d in e.outputs()) {
      arr.put(JSONObject().put("id", d.id)
        .put("name", d.productName?.toString() ?: "")
        .put("kind", e.kindOf(d)))
    }
    return JSONObject().put("devices", arr)
      .put("preferred", e.preferredOutputId ?: JSONObject.NULL)
      .put("current", e.outputName())
  }

  fun setOutput(id: Int?) {
    engine().setOutput(id)
    listeners.forEach { it.onOutputs(outputsJson()) }
    emitState()
  }

  // ---- analysis ----------------------------------------------------------

  fun analyze(keys: List<String>, urgent: Boolean) { analyzer.enqueue(keys, urgent) }
  fun setUiVisible(visible: Boolean) { analyzer.uiVisible = visible }

  /** Queue loudness analysis for the current and next few items that have
   *  no loudness yet. */
  private fun prefetchAnalysis() {
    val p = engine?.active ?: return
    val from = p.currentMediaItemIndex
    val keys = (from until minOf(p.mediaItemCount, from + 4)).mapNotNull { i ->
      QItem.fromMediaItem(p.getMediaItemAt(i)).key.takeIf { Loudness.get(it)?.lufs == null }
    }
    if (keys.isNotEmpty()) analyzer.enqueue(keys, urgent = true)
  }

  /** Radio watchdog: tell listeners when few items are left. */
  private fun checkQueueLow() {
    val p = engine?.active ?: return
    val left = p.mediaItemCount - p.currentMediaItemIndex - 1
    if (current()?.sourceType == "radio" && left <= 10) {
      val j = JSONObject().put("left", left)
      listeners.forEach { it.onQueueLow(j) }
    }
  }

  // ---- service -----------------------------------------------------------

  private fun ensureService() {
    // A live session means the service is running, so it is not started again; start failures are
    // only logged.
    if (session != null) return
    try { app.startService(Intent(app, PlaybackService::class.java)) }
    catch (e: Exception) { Log.w(TAG, "startService failed", e) }
  }

  // ---- sleep timer -------------------------------------------------------

  private val sleepTask = Runnable { fadeOutAndPause() }
  internal var sleepAt = 0L
  private var sleepEndOfTrack = false
  /** The fade-out's next step while it runs. */
  private var sleepFade: Runnable? = null

  /** minutes > 0 → fade out and pause at the deadline; endOfTrack → pause when
   *  the current item ends (mutually exclusive, endOfTrack wins). A fade that is
   *  running stops, and the engine gets its full volume back. */
  fun setSleepTimer(minutes: Int, endOfTrack: Boolean) {
    main.removeCallbacks(sleepTask)
    sleepFade?.let { main.removeCallbacks(it); sleepFade = null; engine?.sleepFactor = 1f }
    sleepAt = 0L
    sleepEndOfTrack = endOfTrack
    // player() returns the active deck, so pause-at-end is set on that deck only; passing false
    // also clears an earlier end-of-track request.
    player().setPauseAtEndOfMediaItems(endOfTrack)
    if (!endOfTrack && minutes > 0) {
      sleepAt = System.currentTimeMillis() + minutes * 60_000L
      main.postDelayed(sleepTask, minutes * 60_000L)
    }
    emitState()
  }

  /**
   * The first step runs immediately, then every 500 ms. After step i the factor is 1 - i/30, so
   * step 15 gives 0.5. At step 30 the engine pauses, the factor is reset to 1 and sleepAt is
   * cleared.
   */
  private fun fadeOutAndPause() {
    val e = engine ?: return
    val steps = 30; var i = 0
    main.post(object : Runnable {
      override fun run() {
        i++
        e.sleepFactor = (1f - i.toFloat() / steps).coerceAtLeast(0f)
        if (i < steps) main.postDelayed(this, 500) // 15 s ramp
        else { e.pause(); e.sleepFactor = 1f; sleepAt = 0; sleepFade = null; emitState() }
      }
    }.also { sleepFade = it })
  }

  // ---- notification favorite ---------------------------------------------

  /** Toggle the current track's favorite from the notification button: writes
   *  favorite_at to track_user and emits a notification action event. */
  fun toggleFavoriteFromNotification() {
    // The flag and buttons flip before the database write. Listeners hear about the change after
    // the write attempt, even if it failed.
    val key = current()?.key ?: return
    val value = !favoriteCurrent
    favoriteCurrent = value
    updateButtons()
    val now = System.currentTimeMillis()
    Database.io.execute {
      try {
        Database.execute(
          "INSERT INTO track_user (key, favorite_at, duels, gain_offset_db, no_shuffle, updated_at)\n" +
            "                       VALUES (?, ?, 0, 0, 0, ?)\n" +
            "                       ON CONFLICT(key) DO UPDATE SET favorite_at = excluded.favorite_at, updated_at = excluded.updated_at",
          listOf(key, if (value) now else null, now),
        )
      } catch (e: Exception) {
        Log.w(TAG, "favorite write failed", e)
      }
      main.post {
        val j = JSONObject().put("action", "favorite").put("key", key).put("value", value)
        listeners.forEach { it.onNotificationAction(j) }
      }
    }
  }

  /** The UI changed a track's favorite — keep the notification button in step. */
  fun setFavoriteState(key: String, value: Boolean) {
    // Ignored unless the key is the current track and the value actually changes, so repeated UI
    // updates cause no button redraws.
    if (current()?.key != key || favoriteCurrent == value) return
    favoriteCurrent = value
    updateButtons()
  }

  /** Re-read the current track's favorite flag from the DB and update the
   *  notification button. Runs on every item transition. */
  private fun refreshFavorite() {
    val key = current()?.key ?: return
    Database.io.execute {
      val fav = try {
        Database.query("SELECT favorite_at FROM track_user WHERE key = ?", listOf(key))
          .rows.firstOrNull()?.get(0) != null
      } catch (_: Exception) { false }
      main.post {
        if (current()?.key != key) return@post // skipped while we read
        favoriteCurrent = fav
        updateButtons()
      }
    }
    WidgetUpdater.request(app) // item transitions call this
  }

  /** Re-apply the notification buttons on the main thread. */
  fun refreshButtons() { main.post { updateButtons() } }

  // ---- persistence -------------------------------------------------------

  private val queueFile get() = File(app.filesDir, "queue.json")
  private val positionFile get() = File(app.filesDir, "position.json")

  /**
   * The queue JSON is built on the main thread from the active deck. Only the file write runs on
   * the io executor.
   */
  private val saveQueueTask = Runnable {
    val arr = JSONArray(); queue().forEach { arr.put(it.json) }
    val payload = JSONObject().put("items", arr).toString()
    Database.io.execute {
      try { queueFile.writeText(payload) } catch (e: Exception) { Log.w(TAG, "queue save failed", e) }
    }
    savePosition()
  }

  /**
   * Debounce: each call restarts the 400 ms delay. Example: three edits 100 ms apart produce one
   * save, 400 ms after the last edit.
   */
  private fun saveQueueSoon() { main.removeCallbacks(saveQueueTask); main.postDelayed(saveQueueTask, 400) }

  /**
   * Records the active deck's index, position and repeat mode; write failures are dropped without
   * logging.
   */
  private fun savePosition() {
    val p = engine?.active ?: return
    val payload = JSONObject()
      .put("index", p.currentMediaItemIndex)
      .put("positionMs", p.currentPosition)
      .put("repeat", repeatName(p.repeatMode)).toString()
    Database.io.execute {
      try { positionFile.writeText(payload) } catch (_: Exception) {}
    }
    WidgetUpdater.request(app)
  }

  class Saved(val items: List<QItem>, val index: Int, val positionMs: Long, val repeat: String)

  /** Persisted playback state, or null if nothing was saved — readable
   *  without constructing the engine. */
  fun loadSaved(): Saved? = try {
    if (!queueFile.exists()) null else {
      val items = parseItems(JSONObject(queueFile.readText()).optJSONArray("items"))
      val pos = if (positionFile.exists()) JSONObject(positionFile.readText()) else JSONObject()
      if (items.isEmpty()) null else Saved(items,
        pos.optInt("index", 0).coerceIn(0, items.size - 1),
        pos.optLong("positionMs", 0),
        pos.optString("repeat", "off"))
    }
  } catch (e: Exception) {
    Log.w(TAG, "restore failed", e)
    null
  }

  /**
   * Loads both decks under inEdit without preparing or saving them, so a restored queue waits for
   * an explicit play or prepare.
   */
  private fun restore(e: Engine) {
    val s = loadSaved() ?: return
    inEdit = true
    try {
      e.forEachDeck { p ->
        p.setMediaItems(s.items.map(QItem::toMediaItem), s.index, s.positionMs)
        p.repeatMode = when (s.repeat) { "one" -> Player.REPEAT_MODE_ONE; "all" -> Player.REPEAT_MODE_ALL; else -> Player.REPEAT_MODE_OFF }
      }
    } finally { inEdit = false }
    rev++
  }

  // ---- player listener ---------------------------------------------------

  private class DeckListener(private val deck: ExoPlayer) : Player.Listener {
    private val isActive get() = engine?.active == deck

    override fun onIsPlayingChanged(isPlaying: Boolean) {
      if (!isActive) return
      val cur = current()
      tracker.onPlayingChanged(isPlaying, cur?.key, cur?.durationMs ?: 0L, cur?.sourceType, cur?.sourceId)
      if (isPlaying) {
        ensureService()
        // Save the position periodically only while playing.
        main.removeCallbacks(positionTask)
        main.postDelayed(positionTask, 15_000)
      } else {
        pausedAt = System.currentTimeMillis()
        savePosition()
      }
    }

    /**
     * Closes the previous play with a reason derived from how the transition happened, then starts
     * tracking the new item if the deck is playing.
     */
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
      if (!isActive) return
      // End-of-track sleep timer: the current item just finished.
      if (sleepEndOfTrack && reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
        sleepEndOfTrack = false
        deck.setPauseAtEndOfMediaItems(false)
      }
      // A transition the engine itself advanced counts as completed.
      val wasAdvancing = engine?.consumeAdvancing() == true
      val why = when {
        wasAdvancing -> "completed"
        reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT -> "completed"
        reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO -> "completed"
        reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK -> "skipped"
        else -> "replaced"
      }
      tracker.finish(why)
      if (deck.isPlaying) {
        val cur = current()
        tracker.onPlayingChanged(true, cur?.key, cur?.durationMs ?: 0L, cur?.sourceType, cur?.sourceId)
      }
      refreshFavorite()
      savePosition()
      checkQueueLow()
      prefetchAnalysis()
    }

    /**
     * An ENDED state closes the last play of the queue as completed.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
      if (!isActive) return
      // Natural end-of-queue never fires a transition; the state does.
      if (playbackState == Player.STATE_ENDED) tracker.finish("completed")
    }

    /**
     * Example: a seek from 45,000 ms to 200 ms within the same item ends the live play as
     * "replaced" and starts a new one if the deck is playing.
     */
    override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
      if (!isActive) return
      // A seek from past 3 s back to the start of the same item closes the
      // running play and starts a new one.
      if (reason == Player.DISCONTINUITY_REASON_SEEK &&
        oldPosition.mediaItemIndex == newPosition.mediaItemIndex &&
        newPosition.positionMs < 1000 && oldPosition.positionMs > 3000 &&
        tracker.hasLive()) {
        tracker.finish("replaced")
        if (deck.isPlaying) {
          val cur = current()
          tracker.onPlayingChanged(true, cur?.key, cur?.durationMs ?: 0L, cur?.sourceType, cur?.sourceId)
        }
      }
    }

    /**
     * Only playlist changes made outside the hub's own edits are mirrored. Setting inEdit during
     * the copy stops the copy from being mirrored back.
     */
    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
      if (!isActive) return
      if (reason != Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED || inEdit) return
      // The active deck's playlist changed outside the hub: mirror it to the
      // other deck.
      val e = engine ?: return
      val items = (0 until deck.mediaItemCount).map { deck.getMediaItemAt(it) }
      inEdit = true
      try { e.aux.setMediaItems(items, /* resetPosition = */ false) } finally { inEdit = false }
      // No emitState is needed here because onEvents already reacts to EVENT_TIMELINE_CHANGED.
      rev++
      saveQueueSoon()
    }

    /**
     * On error the play closes as "error" and the deck moves to the next item if one exists;
     * otherwise it stays stopped.
     */
    override fun onPlayerError(error: PlaybackException) {
      if (!isActive) return
      Log.w(TAG, "playback error", error)
      tracker.finish("error")
      if (deck.hasNextMediaItem()) { deck.seekToNextMediaItem(); deck.prepare(); deck.play() }
    }

    /**
     * Batches of events produce at most one state emission, even when several relevant events
     * arrive together.
     */
    override fun onEvents(player: Player, events: Player.Events) {
      if (!isActive) return
      if (events.containsAny(
          Player.EVENT_PLAY_WHEN_READY_CHANGED, Player.EVENT_PLAYBACK_STATE_CHANGED,
          Player.EVENT_IS_PLAYING_CHANGED, Player.EVENT_MEDIA_ITEM_TRANSITION,
          Player.EVENT_PLAYBACK_PARAMETERS_CHANGED, Player.EVENT_REPEAT_MODE_CHANGED,
          Player.EVENT_POSITION_DISCONTINUITY, Player.EVENT_TIMELINE_CHANGED,
        )) emitState()
    }
  }

}
