/*
 * Tracks listening sessions for the current track and records each one as a play_events row. The
 * caller reports play/pause through onPlayingChanged and ends a track with finish(). Listened time
 * is measured with elapsedRealtime between play and pause, and a 10 s checkpoint writes progress
 * while playing. All database writes run on Database.io, while the live state and session fields
 * are changed on the main looper. init() closes rows left open by an earlier process and restores
 * the session counters.
 */
package app.syrodor.player.tracking

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import app.syrodor.player.db.Database

import java.time.ZonedDateTime

/**
 * Фиксация сессий прослушивания. Считает объём прослушивания и пишет
 * события в таблицу play_events.
 *
 * Прогресс сохраняется в БД периодически (каждые 10 с), поэтому
 * вылет процесса теряет максимум ~10 с.
 */
class PlayTracker(private val ctx: Context) {

    /**
     * Default rule: a track with a known duration under 30 s is never counted; otherwise the
     * listen needs min(50% of duration, 240 s). A 200 s track therefore needs 100 s, and a 10 min
     * track needs 240 s. The field is volatile because countedSql() reads it on the io thread.
     */
    @Volatile var rule: Rule = Rule(30_000L, 0.5, 240_000L)

    /** Событие только что записано в БД; вызывается на main. */
    var onLogged: ((Logged) -> Unit)? = null

    private val main = Handler(Looper.getMainLooper())
    private var live: Live? = null
    /**
     * Session id is the wall-clock start time of the session's first play; 0 means no session is
     * known yet.
     */
    private var sessionId = 0L
    private var lastEndAt = 0L

    // Позицию и устройство вывода сообщает вызывающий код.
    private var positionProvider: () -> Long = { 0L }
    private var outputProvider: () -> String = { "unknown" }

    fun init(position: () -> Long, output: () -> String) {
        positionProvider = position
        outputProvider = output
        Database.io.execute {
            try {
                // Nothing to repair when the table does not exist yet.
                if (!Database.hasTable("play_events")) return@execute
                // события, не закрытые ранее (без finish):
                // закрываем как stopped с тем, что успели сохранить
                Database.execute(
                    "UPDATE play_events SET end_reason = 'stopped',\n" +
                    "                       ended_at = COALESCE(ended_at, started_at + listened_ms),\n" +
                    "                       counted = ${countedSql()} WHERE end_reason IS NULL",
                    emptyList(),
                )
                // Before this query, rows with no end reason were closed as "stopped". Their end
                // time became start plus listened time and their counted flag came from the
                // current rule.
                val row = Database.query(
                    "SELECT MAX(session_id), MAX(COALESCE(ended_at, started_at)) FROM play_events",
                    emptyList(),
                ).rows.firstOrNull()
                // MAX over an empty table is NULL, so both fall back to 0, and the first start
                // opens a new session. Set on main, where a play that started before this ran
                // keeps its newer values.
                val sid = (row?.get(0) as? Long) ?: 0L
                val end = (row?.get(1) as? Long) ?: 0L
                // The maxima are taken on main so that a session opened by start() before this
                // task finished is not overwritten by older values.
                main.post { sessionId = maxOf(sessionId, sid); lastEndAt = maxOf(lastEndAt, end) }
            } catch (_: Exception) {}
        }
    }

    /** SQL-выражение counted по актуальному правилу (литералы — числа). */
    private fun countedSql(): String {
        // Reads the rule once so both thresholds in the SQL come from the same Rule instance; the
        // numbers are inlined as literals.
        val r = rule
        return """CASE WHEN duration_ms > 0 AND duration_ms < ${r.minTrackMs} THEN 0
            WHEN listened_ms >= (CASE WHEN duration_ms > 0 THEN MIN(duration_ms * ${r.minFraction}, ${r.minListenMs}) ELSE ${r.minListenMs} END) THEN 1
            ELSE 0 END"""
    }

    /** Зачтено ли прослушивание (та же логика, что и в countedSql). */
    fun isCounted(durationMs: Long, listenedMs: Long): Boolean {
        val r = rule
        // A duration of 0 or less means unknown; such plays skip the short-track check and need
        // the full minListenMs.
        if (durationMs in 1 until r.minTrackMs) return false
        val need = if (durationMs > 0) minOf(durationMs * r.minFraction, r.minListenMs.toDouble())
        else r.minListenMs.toDouble()
        return listenedMs >= need
    }

    // ── приём событий воспроизведения ───────────────────────

    fun onPlayingChanged(playing: Boolean, key: String?, durationMs: Long,
                         sourceType: String?, sourceId: String?) {
        val s = live
        if (playing) {
            // A new row is created only when nothing is live, so the caller must finish() the
            // previous track before a new one starts playing.
            if (s == null) {
                if (key != null) start(key, durationMs, sourceType, sourceId)
            } else if (!s.playing) {
                s.playing = true
                // On resume only the tick mark is reset; time spent paused is never added.
                s.tickAt = SystemClock.elapsedRealtime()
            }
        } else if (s != null && s.playing) {
            accumulate(s) // пауза: точно взвесить накопленное
            s.playing = false
            save()
        }
    }

    private fun accumulate(s: Live) {
        if (!s.playing) return
        val now = SystemClock.elapsedRealtime()
        // elapsedRealtime is monotonic, and the coerce keeps a negative difference from reducing
        // the total.
        s.listenedMs += (now - s.tickAt).coerceAtLeast(0)
        s.tickAt = now
    }

    private fun start(key: String, durationMs: Long, sourceType: String?, sourceId: String?) {
        val now = System.currentTimeMillis()
        // A new session begins when more than 30 minutes passed since the last play ended. For
        // example, if the last play ended at 12:00, a start at 12:31 gets a new session id equal
        // to now.
        if (now - lastEndAt > SESSION_GAP_MS || sessionId == 0L) sessionId = now
        val zdt = ZonedDateTime.now()
        val s = Live(key, now, durationMs).apply { playing = true; tickAt = SystemClock.elapsedRealtime() }
        live = s
        // The offset is stored in minutes (UTC+3 gives 180) and weekday as ISO 1 (Monday) to 7
        // (Sunday). The providers are read now, on the calling thread.
        val args = listOf(key, now, zdt.offset.totalSeconds / 60, zdt.toLocalDate().toString(),
            zdt.hour, zdt.dayOfWeek.value, positionProvider(), durationMs, sourceType, sourceId,
            outputProvider(), sessionId)
        Database.io.execute {
            try {
                val res = Database.execute("""INSERT INTO play_events (track_key, started_at, tz_offset, local_day, local_hour, weekday,
                       listened_ms, pos_start_ms, duration_ms, source_type, source_id, output, session_id)
                       VALUES (?, ?, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?, ?)""",
                    args,
                )
                // Written on the io thread and read by later save/finish tasks, so the field is
                // volatile. It stays -1 if the insert fails.
                s.rowId = res.lastId
            } catch (_: Exception) {
                // строка не создалась: save/finish увидят rowId<=0 и промолчат
            }
        }
        // Removing first keeps only one checkpoint chain running when a new track starts.
        main.removeCallbacks(checkpoint)
        main.postDelayed(checkpoint, CHECKPOINT_MS)
    }

    /** Периодический слепок — страховка от вылета процесса. */
    private val checkpoint: Runnable = object : Runnable {
        // Reschedules itself after each save; only finish() removes it.
        override fun run() { save(); main.postDelayed(this, CHECKPOINT_MS) }
    }

    private fun save() {
        val s = live ?: return
        accumulate(s)
        // Listened time and position are captured before posting, so the io task writes values
        // from this moment.
        val listened = s.listenedMs
        val pos = positionProvider()
        Database.io.execute {
            if (s.rowId <= 0) return@execute
            try {
                Database.execute("UPDATE play_events SET listened_ms = ?, pos_end_ms = ? WHERE id = ?",
                    listOf(listened, pos, s.rowId))
            } catch (_: Exception) {}
        }
    }

    /**
     * Закрыть текущую сессию. Зачтённый skipped записывается как completed.
     */
    fun finish(reason: String) {
        val s = live ?: return
        // Cleared first so later play/pause callbacks and checkpoints see no session.
        live = null
        main.removeCallbacks(checkpoint)
        accumulate(s)
        val now = System.currentTimeMillis()
        lastEndAt = now
        val counted = isCounted(s.durationMs, s.listenedMs)
        // Example: a 200 s track skipped after 120 s meets the 100 s threshold, so it is stored as
        // "completed".
        val endReason = if (reason == "skipped" && counted) "completed" else reason
        val pos = positionProvider()
        val listened = s.listenedMs
        Database.io.execute {
            if (s.rowId <= 0) return@execute
            try {
                Database.execute(
                    "UPDATE play_events SET ended_at = ?, listened_ms = ?, pos_end_ms = ?, end_reason = ?, counted = ? WHERE id = ?",
                    listOf(now, listened, pos, endReason, if (counted) 1 else 0, s.rowId),
                )
                val logged = Logged(s.rowId, s.key, s.startedAt, listened, endReason, counted)
                // onLogged fires only after the UPDATE succeeded, and runs on main.
                main.post { onLogged?.invoke(logged) }
            } catch (_: Exception) {}
        }
    }

    fun hasLive(): Boolean = live != null

    /**
     * listenedMs, playing and tickAt are only changed on main; startedAt is wall-clock time used
     * for the row and for Logged.
     */
    private class Live(val key: String, val startedAt: Long, val durationMs: Long) {
        var listenedMs = 0L
        var playing = false
        var tickAt = 0L
        @Volatile var rowId = -1L
    }

    data class Rule(val minTrackMs: Long, val minFraction: Double, val minListenMs: Long)
    class Logged(val id: Long, val key: String, val startedAt: Long, val listenedMs: Long,
                 val endReason: String, val counted: Boolean)

    companion object {
        private const val CHECKPOINT_MS = 10_000L
        /**
         * Gap of 30 minutes between the end of one play and the next start that opens a new
         * session.
         */
        private const val SESSION_GAP_MS = 30 * 60 * 1000L
    }
}
