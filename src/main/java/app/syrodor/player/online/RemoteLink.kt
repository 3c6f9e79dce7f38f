package app.syrodor.player.online

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.syrodor.player.db.Database
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlin.math.abs
import org.json.JSONObject

/**
 * Исходящий канал плеера: плеер отдаёт серверу состояние и получает
 * от него команды.
 *
 * Два потока поверх одного токена:
 * • GET /v1/events?role=engine — SSE: сервер присылает команды.
 * • POST /v1/player — изменения состояния (с задержкой 300 мс).
 *
 * Бережёт батарею: если плеер не играл дольше IDLE_MS, SSE закрыто.
 * Ответ на SSE, отличный от 200 с потоком событий, откладывает
 * следующую попытку на OLD_SERVER_RETRY_MS.
 */
object RemoteLink {
    private const val TAG = "RemoteLink"

    /** Как долго после последней игры плеер ещё держит канал. */
    private const val IDLE_MS = 10 * 60_000L
    /** Пауза перед повтором, когда сервер отвечает не потоком событий. */
    private const val OLD_SERVER_RETRY_MS = 10 * 60_000L
    /**
     * A stream that stays silent longer than this fails the read and goes through the retry path.
     */
    private const val READ_TIMEOUT_MS = 70_000

    /** Получатель команд удалённого управления: (cmd, args). */
    var commandSink: ((String, JSONObject?) -> Unit)? = null
    /** Поставщик актуального состояния плеера для публикации. */
    var stateSource: (() -> JSONObject?)? = null

    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "amber-remote-io").apply { isDaemon = true } }
    private val waiter = Object()

    @Volatile private var running = false
    @Volatile private var gen = 0
    @Volatile private var connected = false
    @Volatile private var conn: HttpURLConnection? = null
    @Volatile private var creds: Pair<String, String>? = null
    @Volatile private var activeUntil = 0L

    /**
     * These fields are read and written only inside publish(), which always runs on the main
     * thread.
     */
    private var lastSig = ""
    private var lastPos = 0L
    private var lastAt = 0L
    private var lastPlaying = false

    /** Запустить поток (идемпотентно). */
    fun start() {
        if (running) return
        running = true
        spawn()
    }

    fun stop() {
        running = false
        gen++
        drop()
        wake()
    }

    /** Переподключиться с текущими настройками. */
    fun relink() {
        if (!running) return
        gen++
        drop()
        spawn()
    }

    private fun drop() {
        connected = false
        val c = conn
        conn = null
        // Disconnecting makes a read blocked in the old loop fail, so that thread reaches the gen
        // check and exits. The call runs on the io thread, not the caller's.
        if (c != null) io.execute { runCatching { c.disconnect() } }
    }

    private fun wake() = synchronized(waiter) { waiter.notifyAll() }

    private fun nap(ms: Long) = synchronized(waiter) {
        // wait(0) would wait forever, so the delay is kept at least 1 ms.
        try { waiter.wait(ms.coerceAtLeast(1)) } catch (e: InterruptedException) {}
    }

    private fun spawn() {
        val my = gen
        Thread({ loop(my) }, "amber-remote").apply { isDaemon = true; start() }
    }

    private fun readCreds(): Pair<String, String>? {
        return try {
            val result = Database.query(
                "SELECT k, v FROM sync_state WHERE k IN ('url', 'token')", emptyList()
            )
            val m = result.rows.associate { r -> "${r[0]}" to r[1]?.toString() }
            val url = m["url"]?.trimEnd('/')
            val token = m["token"]
            if (url.isNullOrEmpty() || token.isNullOrEmpty()) null else url to token
        } catch (e: Exception) { null }
    }

    private fun loop(my: Int) {
        var fails = 0
        // Each loop thread keeps the gen it was started with. relink() and stop() bump gen, so an
        // old thread leaves after its current read or nap ends instead of running beside the new
        // one.
        while (running && my == gen) {
            if (SystemClock.elapsedRealtime() > activeUntil) {
                // Тишина: не держим соединение, разбудит stateChanged().
                nap(60_000)
                continue
            }
            val cr = readCreds()
            if (cr == null) {
                nap(60_000)
                continue
            }
            creds = cr
            var retryIn = 0L
            var c: HttpURLConnection? = null
            try {
                c = (URL("${cr.first}/v1/events?role=engine").openConnection() as HttpURLConnection)
                c.connectTimeout = 15_000
                c.readTimeout = READ_TIMEOUT_MS
                c.setRequestProperty("Authorization", "Bearer ${cr.second}")
                c.setRequestProperty("Accept", "text/event-stream")
                c.useCaches = false
                conn = c
                // A non-200 status or a non-event-stream reply is not retried quickly. The next
                // attempt waits OLD_SERVER_RETRY_MS.
                if (c.responseCode != 200 || c.contentType?.contains("text/event-stream") != true) {
                    retryIn = OLD_SERVER_RETRY_MS
                } else {
                    var evName = ""
                    val data = StringBuilder()
                    BufferedReader(InputStreamReader(c.inputStream, Charsets.UTF_8), 8192).use { reader ->
                        while (running && my == gen) {
                            val line = reader.readLine() ?: break
                            fails = 0
                            when {
                                line.startsWith("event:") -> evName = line.substring(6).trim()
                                line.startsWith("data:") -> data.append(line.substring(5).trim())
                                // An event is handled only at a blank line after an "event:" line.
                                // Data lines are joined without separators, and data with no event
                                // name is dropped on that blank line.
                                line.isEmpty() -> {
                                    if (evName.isNotEmpty()) handle(evName, data.toString())
                                    evName = ""
                                    data.setLength(0)
                                }
                            }
                            // При тишине рвём соединение сами.
                            if (SystemClock.elapsedRealtime() > activeUntil) break
                        }
                    }
                }
            } catch (e: Exception) {
                if (running && my == gen) Log.d(TAG, "поток событий оборвался: ${e.message}")
            } finally {
                // A loop drops only its own connection; an old one leaves the new loop's state alone.
                runCatching { c?.disconnect() }
                if (my == gen) { connected = false; conn = null }
            }
            if (!running || my != gen) break
            fails++
            nap(if (retryIn > 0) retryIn else minOf(30_000L, 1_000L shl minOf(fails - 1, 5)))
        }
    }

    private fun handle(name: String, data: String) {
        when (name) {
            "hello" -> {
                connected = true
                // Канал жив — досылаем состояние принудительно.
                main.post { lastSig = ""; publish(true) }
            }
            "command" -> {
                val j = runCatching { JSONObject(data) }.getOrNull() ?: return
                val cmd = j.optString("cmd")
                val args = j.optJSONObject("args")
                main.post { commandSink?.invoke(cmd, args) }
            }
        }
    }

    /**
     * Зовут при каждом изменении плеера. Публикация откладывается
     * на 300 мс, так что быстрые серии изменений сливаются в одну.
     */
    fun stateChanged(playing: Boolean) {
        if (playing) {
            val wasIdle = SystemClock.elapsedRealtime() > activeUntil
            activeUntil = SystemClock.elapsedRealtime() + IDLE_MS
            if (wasIdle) wake() // будим поток — пора подключаться
        }
        if (!running) return
        main.removeCallbacks(publishTask)
        main.postDelayed(publishTask, 300)
    }

    private val publishTask = Runnable { publish(false) }

    private val heartbeat = object : Runnable {
        override fun run() {
            publish(false)
            if (lastPlaying) main.postDelayed(this, 30_000)
        }
    }

    private fun publish(force: Boolean) {
        // Nothing is sent before "hello". That event clears lastSig and forces a publish.
        if (!connected) return // канал не поднят — публиковать некуда
        val s = stateSource?.invoke()
        val sig = if (s != null)
            "${s.optString("key")}|${s.optBoolean("playing")}|${s.optInt("index")}|" +
            "${s.optJSONArray("queue")?.length()}|${s.optInt("rev")}|${s.optString("repeat")}"
        else "none"
        val now = SystemClock.elapsedRealtime()
        val pos = s?.optLong("positionMs") ?: 0L
        val playing = s?.optBoolean("playing") == true
        if (!force && sig == lastSig) {
            // То же состояние: шлём, только если позиция уехала или прошло 30 с.
            if (s == null) return
            // Expected position example: lastPos 10_000 while playing, 5 s later gives 15_000. A
            // reported 16_500 is off by 1_500 < 2_000, so nothing is sent unless 30 s have passed.
            val expect = lastPos + (if (lastPlaying) now - lastAt else 0L)
            if (abs(expect - pos) < 2_000 && (now - lastAt) < 30_000) return
        }
        lastSig = sig; lastPos = pos; lastAt = now
        val wasPlaying = lastPlaying
        lastPlaying = playing
        // The heartbeat starts only when play begins. It re-posts itself only while lastPlaying
        // stays true.
        if (playing && !wasPlaying) { // пошла игра — тихое сердцебиение позиции
            main.removeCallbacks(heartbeat)
            main.postDelayed(heartbeat, 30_000)
        }
        // rev нужен только для сигнатуры — наружу не шлём.
        s?.remove("rev")
        val cr = creds ?: return
        io.execute {
            // Позиция сдвигается на время, прошедшее с момента снимка.
            if (s != null && playing)
                // The snapshot is moved forward by the io-queue delay. Position 10_000 sent 200 ms
                // later becomes 10_200.
                s.put("positionMs", SystemClock.elapsedRealtime() - now + pos)
            val body = JSONObject().put("state", s ?: JSONObject.NULL)
            val ok = post(cr, "/v1/player", body)
            // Clearing lastSig stops the next publish from being skipped as a duplicate.
            if (!ok) main.post { lastSig = "" } // следующая публикация перешлёт
        }
    }

    private fun post(cr: Pair<String, String>, path: String, body: JSONObject): Boolean {
        return try {
            val h = URL("${cr.first}$path").openConnection() as HttpURLConnection
            h.requestMethod = "POST"
            h.connectTimeout = 10_000
            h.readTimeout = 15_000
            h.doOutput = true
            h.setRequestProperty("Authorization", "Bearer ${cr.second}")
            h.setRequestProperty("Content-Type", "application/json")
            h.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = h.responseCode
            // Only the status code is used. The body stream is closed without being read.
            runCatching { (if (code < 400) h.inputStream else h.errorStream)?.close() }
            h.disconnect()
            code in 200..299
        } catch (e: Exception) {
            Log.d(TAG, "не отправилось: ${e.message}")
            false
        }
    }
}
