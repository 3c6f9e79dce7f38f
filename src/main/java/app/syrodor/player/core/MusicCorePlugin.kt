/*
 * Connects the Capacitor web layer to native music features: database access, library scans, tag
 * editing, lyrics, folder sync over SAF and the local network, YouTube downloads, backups and the
 * background player. Each plugin method reads its arguments from the PluginCall and hands the work
 * to a suitable thread. That thread is the plugin worker, the scan worker, the YouTube worker, an
 * executor owned by the database, LAN or sync code, or the main thread for player calls, and it
 * later resolves or rejects that same call. Long jobs report progress through notifyListeners
 * events, and player events reach the web layer through a listener attached in load and removed in
 * handleOnDestroy. File writes and deletes go through one system consent dialog whose result comes
 * back through the shared pendingWrite slot. Folder and file pickers use Capacitor's saved-call
 * activity callbacks instead.
 */
package app.syrodor.player.core

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.media.MediaRouter2
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.WindowManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.syrodor.player.MainActivity
import app.syrodor.player.db.Database
import app.syrodor.player.filesync.FileSync
import app.syrodor.player.filesync.SafFolder
import app.syrodor.player.library.AudioFormat
import app.syrodor.player.library.AudioKind
import app.syrodor.player.library.Covers
import app.syrodor.player.library.Id3Reader
import app.syrodor.player.library.Id3Writer
import app.syrodor.player.library.KeyAliases
import app.syrodor.player.library.Scanner
import app.syrodor.player.library.TagFiles
import app.syrodor.player.online.LanHttp
import app.syrodor.player.online.LocalNet
import app.syrodor.player.online.RemoteLink
import app.syrodor.player.online.YouTube
import app.syrodor.player.playback.Loudness
import app.syrodor.player.playback.PlayerHub
import app.syrodor.player.playback.Preview
import app.syrodor.player.playback.WidgetUpdater
import app.syrodor.player.tracking.PlayTracker
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Declares three permission aliases, for audio, storage and notifications, so that Capacitor's
 * permission calls can refer to these system permissions by name.
 */
@CapacitorPlugin(
    name = "MusicCore",
    permissions = [
        Permission(alias = "audio", strings = [Manifest.permission.READ_MEDIA_AUDIO]),
        Permission(alias = "storage", strings = [Manifest.permission.READ_EXTERNAL_STORAGE]),
        Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS]),
    ],
)
class MusicCorePlugin : Plugin() {

    // Обычная работа — на одном фоновом потоке, сканирование — на
    // отдельном; main — для вызовов, которым нужен главный поток.
    private val main = Handler(Looper.getMainLooper())
    /**
     * Ordinary background calls queue here and run one at a time in submission order; the daemon
     * flag keeps an idle worker thread from holding the process open.
     */
    private val work = Executors.newSingleThreadExecutor { r ->
        Thread(r, "syrodor-plugin").apply { isDaemon = true }
    }
    /**
     * Scans get their own thread, so a long scan never holds up the calls queued on the ordinary
     * worker.
     */
    private val scanWork = Executors.newSingleThreadExecutor { r ->
        Thread(r, "syrodor-scan").apply { isDaemon = true }
    }

    /**
     * The block must resolve the call itself; any Exception it throws rejects the call with the
     * exception's message, or with its toString when the message is null.
     */
    private fun onMain(call: PluginCall, block: () -> Unit) {
        main.post { try { block() } catch (e: Exception) { call.reject(e.message ?: e.toString()) } }
    }

    /**
     * Same contract as onMain, but the block runs on the single plugin worker instead of the main
     * thread.
     */
    private fun onWork(call: PluginCall, block: () -> Unit) {
        work.execute { try { block() } catch (e: Exception) { call.reject(e.message ?: e.toString()) } }
    }

    /**
     * Turns a JSON argument array into a plain list for SQL binding, keeping positions:
     * JSONObject.NULL becomes Kotlin null, so [1, null, "a"] yields 1, null, "a". A missing array
     * gives an empty list.
     */
    private fun params(arr: JSONArray?): List<Any?> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { arr.opt(it).takeIf { v -> v != JSONObject.NULL } }
    }

    @PluginMethod
    fun getInfo(call: PluginCall) {
        // If the package lookup fails or has no versionName, appVersion is reported as an empty
        // string and getInfo still succeeds.
        val version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) { "" }
        val info = JSObject()
            .put("platform", "android")
            .put("sdkInt", Build.VERSION.SDK_INT)
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("appVersion", version)
            .put("coversDir", Covers.dir(context).absolutePath)
        // Сведения о восстановлении базы, если оно было.
        Database.takeRecovery(context)?.let { (backup, broken) ->
            info.put(
                "dbRecovery",
                JSObject()
                    .put("restoredFrom", backup ?: JSONObject.NULL)
                    .put("brokenFile", broken ?: JSONObject.NULL),
            )
        }
        // dbRecovery appears only when Database.takeRecovery returned something; a missing backup
        // or broken-file name is sent as JSON null.
        call.resolve(info)
    }

    /** Красит фон окна под WebView в переданный цвет. */
    @PluginMethod
    fun setWindowColor(call: PluginCall) {
        // parseColor throws on anything it cannot read, including the empty fallback, so
        // runCatching turns bad or missing input into null; for example "#1E1E1E" parses, while
        // "nope" leaves the window unchanged.
        val color = runCatching { Color.parseColor(call.getString("color") ?: "") }.getOrNull()
        val act = activity
        // With no colour or no activity the call still resolves successfully, so the web side gets
        // no error for a bad value.
        if (color == null || act == null) { call.resolve(); return }
        // Window and view changes must happen on the UI thread, so the call resolves only after
        // the colour has been applied there.
        act.runOnUiThread {
            act.window.decorView.setBackgroundColor(color)
            call.resolve()
        }
    }

    /** Сцена: полноэкранный режим без системных полос, экран не гаснет. */
    @PluginMethod
    fun setStage(call: PluginCall) {
        // Comparing with true makes a missing or null "on" count as leaving the stage.
        val on = call.getBoolean("on", false) == true
        // Without an activity there is no window to change, so the call resolves at once and
        // nothing is altered.
        val act = activity ?: run { call.resolve(); return }
        act.runOnUiThread {
            // В сцене ориентация следует датчику; вне её — обычная из MainActivity.
            act.requestedOrientation = if (on) {
                ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            } else MainActivity.defaultOrientation(act)
            val bars = WindowCompat.getInsetsController(act.window, act.window.decorView)
            if (on) {
                // With this behaviour a swipe shows the hidden bars only briefly and they hide
                // again, so stage mode stays full screen.
                bars.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                bars.hide(WindowInsetsCompat.Type.systemBars())
                // The keep-screen-on flag is set only while the stage is on and is cleared in the
                // branch below, so leaving the stage lets the screen sleep again.
                act.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                bars.show(WindowInsetsCompat.Type.systemBars())
                act.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            call.resolve()
        }
    }

    /** Открывает экран сведений о приложении в системных настройках. */
    @PluginMethod
    fun openBatterySettings(call: PluginCall) {
        try {
            // Opens the details screen for this package only. FLAG_ACTIVITY_NEW_TASK lets the
            // start work from the plugin context, which need not be an activity.
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            call.resolve()
        } catch (e: Exception) {
            // e.message can be null here, unlike the other handlers, which fall back to toString.
            call.reject(e.message)
        }
    }

    // ---- БД ----

    @PluginMethod
    fun query(call: PluginCall) = onWork(call) {
        // A missing sql string is passed as empty text to Database.query; any failure is turned
        // into a rejection by onWork.
        val r = Database.query(call.getString("sql") ?: "", params(call.getArray("params")))
        val cols = JSArray(); r.columns.forEach { cols.put(it) }
        val values = JSArray()
        r.rows.forEach { row ->
            val a = JSONArray()
            // Null cells become JSON null instead of being skipped, so every row keeps the same
            // length and column order as "columns".
            row.forEach { a.put(it ?: JSONObject.NULL) }
            values.put(a)
        }
        call.resolve(JSObject().put("columns", cols).put("values", values))
    }

    @PluginMethod
    fun execute(call: PluginCall) = onWork(call) {
        // Returns the affected row count and last inserted id exactly as Database.execute reports
        // them.
        val r = Database.execute(call.getString("sql") ?: "", params(call.getArray("params")))
        call.resolve(JSObject().put("changes", r.changes).put("lastId", r.lastId))
    }

    /** Пакет запросов одним вызовом; результат — по каждому запросу. */
    @PluginMethod
    fun batch(call: PluginCall) = onWork(call) {
        // A missing "statements" array runs an empty batch and resolves with an empty results
        // list.
        val arr = call.getArray("statements") ?: JSArray()
        val statements = (0 until arr.length()).map {
            val item = arr.getJSONObject(it)
            // Each statement becomes an (sql, params) pair; a missing sql gives the empty string
            // and missing params an empty list. arr.getJSONObject throws for a non-object entry,
            // which rejects the whole call.
            item.optString("sql") to params(item.optJSONArray("params"))
        }
        val results = JSArray()
        // Results are emitted in the order Database.batch returns them, one object with changes
        // and lastId each.
        Database.batch(statements).forEach {
            results.put(JSONObject().put("changes", it.changes).put("lastId", it.lastId))
        }
        call.resolve(JSObject().put("results", results))
    }

    /** Перечитывает громкость на потоке БД, не задерживая ответ. */
    @PluginMethod
    fun reloadLoudness(call: PluginCall) {
        // Loudness.load runs on the database's own executor and the call resolves immediately, so
        // the caller does not learn when the reload finishes.
        Database.io.execute { Loudness.load() }
        call.resolve()
    }

    // ---- Сканирование ----

    @PluginMethod
    fun scan(call: PluginCall) {
        val excludeArr = call.getArray("excludeFolders") ?: JSArray()
        // Defaults: an incremental scan (full = false) and a 30,000 ms minimum duration. getInt
        // gives an Int that is widened to Long; exclude holds the excludeFolders strings in their
        // given order.
        val opts = Scanner.Options(
            full = call.getBoolean("full", false) ?: false,
            minDurationMs = (call.getInt("minDurationMs", 30_000) ?: 30_000).toLong(),
            exclude = (0 until excludeArr.length()).map { excludeArr.optString(it) },
        )
        // The scan runs on scanWork, so it never blocks the ordinary plugin worker. Its result or
        // error resolves the call from that thread.
        scanWork.execute {
            try {
                // Every progress callback from the scanner is forwarded as a scanProgress event
                // with phase, done and total passed through unchanged.
                val res = Scanner(context).run(opts) { phase, done, total ->
                    notifyListeners("scanProgress", JSObject()
                        .put("phase", phase).put("done", done).put("total", total))
                }
                // After the scan, loudness data is reloaded and the player's keys are remapped
                // with the current alias map, so the player picks up key aliases recorded by the
                // scan.
                Loudness.load()
                PlayerHub.remapKeys(KeyAliases.map())
                // Повреждённые файлы: ключ, адрес, путь и имя.
                call.resolve(JSObject()
                    .put("total", res.total).put("added", res.added)
                    .put("updated", res.updated).put("unchanged", res.unchanged)
                    .put("missing", res.missing).put("tookMs", res.tookMs)
                    .put("damaged", JSArray(res.damaged.map { d ->
                        JSObject().put("key", d.key).put("uri", d.uri)
                            .put("path", d.path).put("name", d.name)
                    })))
            } catch (e: SecurityException) {
                // A SecurityException gets the distinct code PERMISSION, so the web layer can tell
                // a missing media permission apart from other failures.
                call.reject(Lang.t("Нет доступа к музыке", "No access to music"), "PERMISSION")
            } catch (e: Exception) {
                call.reject(e.message ?: e.toString())
            }
        }
    }

    // ---- Фоновый анализ громкости ----

    @PluginMethod
    fun analyze(call: PluginCall) {
        val arr = call.getArray("keys") ?: JSArray()
        val keys = (0 until arr.length()).map { arr.optString(it) }
        // Only the exact priority string "now" sets the second argument to true; any other value,
        // or none, passes false.
        PlayerHub.analyze(keys, call.getString("priority") == "now")
        // Прогресс пойдёт событиями analysisProgress (см. Listener);
        // здесь подтверждаем лишь приём заявки.
        call.resolve()
    }

    // ---- Текст песни: ID3-тег файла → .lrc рядом ----

    @PluginMethod
    fun lyrics(call: PluginCall) = onWork(call) {
        // A missing uri parses as an empty Uri; opening it then throws and onWork rejects the
        // call.
        val uri = Uri.parse(call.getString("uri") ?: "")
        val res = JSObject()
        // If the resolver returns no stream, no tag is read and the .lrc fallback below is still
        // tried.
        context.contentResolver.openInputStream(uri)?.use { stream ->
            val head = ByteArray(10)
            // The first 10 bytes are the ID3v2 header; a shorter read skips tag parsing. tagSize
            // counts this header too, which is why the body is size minus 10.
            if (stream.read(head) == 10) {
                val size = Id3Reader.tagSize(head)
                if (size > 10) {
                    // The body is capped at 8 MiB (8 shl 20 = 8,388,608 bytes); a reported size of
                    // 5,010 reads a 5,000-byte body.
                    val body = ByteArray(minOf(size - 10, 8 shl 20))
                    var off = 0
                    // A single read may return fewer bytes than asked, so reading repeats until
                    // the buffer is full or the stream ends; after an early end the rest of the
                    // buffer stays zero.
                    while (off < body.size) {
                        val n = stream.read(body, off, body.size - off)
                        if (n <= 0) break
                        off += n
                    }
                    // parseV2 gets the header and body joined into one array; a null result means
                    // no usable tag, and either lyrics field may be present on its own.
                    Id3Reader.parseV2(head + body)?.let { tag ->
                        tag.lyrics?.let { res.put("text", it) }
                        tag.syncedLyrics?.let { pairs ->
                            res.put(
                                "synced",
                                JSArray().also { arr ->
                                    pairs.forEach { (t, line) ->
                                        arr.put(JSONObject().put("t", t).put("line", line))
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
        // The file is consulted only when the tag gave neither plain nor synced lyrics.
        if (!res.has("text") && !res.has("synced")) {
            // В тегах текста нет — пробуем одноимённый .lrc рядом с файлом.
            call.getString("path")?.let { path ->
                val lrc = File(path.substringBeforeLast('.') + ".lrc")
                try {
                    // The .lrc content is returned raw under "text", not parsed into synced lines;
                    // read errors are ignored.
                    if (lrc.canRead()) res.put("text", lrc.readText())
                } catch (_: Exception) {}
            }
        }
        // Resolves with an empty object when neither the tag nor a .lrc file provided lyrics.
        call.resolve(res)
    }

    // ---- Редактор тегов ----
    // Перед записью — одно системное подтверждение на всю пачку; без него
    // вызов отклоняется с кодом CANCELLED.

    private fun withWriteAccess(call: PluginCall, items: JSONArray, then: (Boolean) -> Unit) {
        // An empty batch resolves at once with zero written and no failures, without showing the
        // consent dialog.
        if (items.length() == 0) { call.resolve(JSObject().put("written", 0).put("failed", JSArray())); return }
        // Each item contributes its "uri"; these URIs are all covered by one system write request.
        val uris = (0 until items.length()).map { Uri.parse(items.getJSONObject(it).optString("uri")) }
        try {
            // The launcher is registered in load; until then the call is rejected instead of
            // waiting.
            val launcher = writeLauncher ?: run {
                call.reject(Lang.t("Запрос на запись недоступен", "Write request is unavailable")); return
            }
            // The call and its continuation are stored before launching, so onWritePermission can
            // find them when the dialog returns. deleteFiles uses the same single slot.
            pendingWrite = call to then
            // MediaStore.createWriteRequest builds one system consent prompt covering all the URIs
            // together.
            val intentSender = MediaStore.createWriteRequest(context.contentResolver, uris).intentSender
            launcher.launch(IntentSenderRequest.Builder(intentSender).build())
        } catch (e: Exception) {
            // A failed launch clears the slot, so a later dialog result cannot invoke this call's
            // continuation.
            pendingWrite = null
            call.reject(e.message ?: e.toString())
        }
    }

    private fun onWritePermission(res: ActivityResult) {
        // A result that arrives with nothing pending is ignored.
        val pending = pendingWrite ?: return
        // The slot is cleared before the continuation runs, so the continuation is free to start a
        // new request.
        pendingWrite = null
        // Only RESULT_OK counts as granted; a cancel or any other code passes false.
        pending.second(res.resultCode == Activity.RESULT_OK)
    }

    /** Выполняет действие над каждым файлом пачки, обновляет БД, обложки
     *  и медиатеку; возвращает число записанных и список неудач. */
    private fun runOnFiles(
        items: JSONArray,
        action: (Uri, String, JSONObject) -> TagFiles.Result,
    ): JSObject {
        // runOnFiles works synchronously on the caller's thread; its callers wrap it in onWork, so
        // the file and database work stays off the main thread.
        var written = 0
        val failed = JSArray()
        val paths = mutableListOf<String>()
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val key = item.optString("key")
            try {
                val res = action(Uri.parse(item.optString("uri")), key, item)
                // A failed action records the key with its reason and skips the database, cover
                // and alias steps for that item.
                if (!res.ok) {
                    failed.put(JSONObject().put("key", key).put("reason", res.reason ?: Lang.t("ошибка", "error"))); continue
                }
                // The edit is rebuilt from the item even for repair and restore, so any tag fields
                // the item carries are copied into the database too.
                val e = editOf(item)
                // COALESCE keeps each column whose edit value is null, while size and updated_at
                // are always overwritten. An item that edits only title leaves artist, album and
                // the rest unchanged.
                Database.execute(
                    "UPDATE tracks SET title = COALESCE(?, title), artist = COALESCE(?, artist), album = COALESCE(?, album),\n                       genre = COALESCE(?, genre), year = COALESCE(?, year), track_no = COALESCE(?, track_no),\n                       size = ?, updated_at = ? WHERE key = ?",
                    listOf(e.title, e.artist, e.album, e.genre, e.year, e.trackNo, res.size, System.currentTimeMillis(), key),
                )
                // Runs only when the item carried a picture; if Covers.save returns null, the
                // stored art stays as it was.
                e.picture?.let { pic ->
                    Covers.save(context, pic)?.let { saved ->
                        Database.execute(
                            "UPDATE tracks SET art = ?, color1 = COALESCE(?, color1), color2 = COALESCE(?, color2) WHERE key = ?",
                            listOf(saved.hash, saved.color1, saved.color2, key),
                        )
                        // Новая обложка в тегах заменяет пользовательскую.
                        Database.execute("UPDATE track_user SET custom_art = NULL WHERE key = ?", listOf(key))
                    }
                }
                // Only items with a non-empty path are handed to the media scanner.
                item.optString("path").takeIf { p -> p.isNotEmpty() }?.let { path -> paths.add(path) }
                // When the action reports a new key that differs from the old one, an alias from
                // the old key to the new one is recorded.
                res.newKey?.let { fresh -> if (fresh != key) KeyAliases.add(key, fresh) }
                written++
            } catch (e: Exception) {
                // An exception on one item is recorded as a failure and the loop goes on with the
                // rest of the batch.
                failed.put(JSONObject().put("key", key).put("reason", e.message ?: Lang.t("ошибка", "error")))
            }
        }
        // Ключи файлов могли смениться — переносим старые привязки.
        KeyAliases.fixup()
        // Remapping happens after fixup, so the player sees the final alias map for the whole
        // batch.
        PlayerHub.remapKeys(KeyAliases.map())
        // Медиатека видит новые теги не сразу — подсказываем ей.
        if (paths.isNotEmpty()) {
            // The latch starts at one count per path, and the scanner's callback counts down once
            // for each file it reports.
            val done = CountDownLatch(paths.size)
            MediaScannerConnection.scanFile(
                context, paths.toTypedArray(), null,
            ) { _, _ -> done.countDown() }
            // Waits at most 8 seconds and ignores whether the latch reached zero, so the result is
            // returned even if scanning is still going.
            done.await(8, TimeUnit.SECONDS)
        }
        return JSObject().put("written", written).put("failed", failed)
    }

    @PluginMethod
    fun writeTags(call: PluginCall) {
        val items = call.getArray("items") ?: JSArray()
        // The continuation runs when the consent dialog returns, and the file work is then handed
        // to onWork instead of running on that callback's thread.
        withWriteAccess(call, items) { granted ->
            if (!granted) {
                // A refusal rejects with the code CANCELLED, as the section comment above
                // describes.
                call.reject(Lang.t("Изменение файлов не разрешено", "Changing files is not allowed"), "CANCELLED")
                return@withWriteAccess
            }
            // Each granted item is written by TagFiles.apply using the edit decoded from the same
            // item.
            onWork(call) { call.resolve(runOnFiles(items) { uri, key, item -> TagFiles.apply(context, uri, key, editOf(item)) }) }
        }
    }

    /** Чинит файлы пачки через [TagFiles.repair]. */
    @PluginMethod
    fun repairFiles(call: PluginCall) {
        val items = call.getArray("items") ?: JSArray()
        withWriteAccess(call, items) { granted ->
            if (!granted) {
                call.reject(Lang.t("Изменение файлов не разрешено", "Changing files is not allowed"), "CANCELLED")
                return@withWriteAccess
            }
            // The repair action ignores the item's edit fields, but runOnFiles still applies any
            // tag fields the item carries to the database.
            onWork(call) { call.resolve(runOnFiles(items) { uri, key, _ -> TagFiles.repair(context, uri, key) }) }
        }
    }

    @PluginMethod
    fun restoreTags(call: PluginCall) {
        val items = call.getArray("items") ?: JSArray()
        withWriteAccess(call, items) { granted ->
            if (!granted) {
                call.reject(Lang.t("Изменение файлов не разрешено", "Changing files is not allowed"), "CANCELLED")
                return@withWriteAccess
            }
            // Same flow as repairFiles, with TagFiles.restore as the per-file action.
            onWork(call) { call.resolve(runOnFiles(items) { uri, key, _ -> TagFiles.restore(context, uri, key) }) }
        }
    }

    @PluginMethod
    fun probeFormats(call: PluginCall) {
        // The array is read on the bridge thread and captured for the worker, so the reply lists
        // one kind per input URI in the same order.
        val uris = call.getArray("uris") ?: JSArray()
        onWork(call) {
            val kinds = JSArray()
            for (i in 0 until uris.length()) {
                val kind = try {
                    // A missing stream or any exception gives UNKNOWN for that URI alone, so one
                    // bad file does not fail the batch.
                    context.contentResolver.openInputStream(Uri.parse(uris.optString(i)))?.use { s ->
                        val head = ByteArray(16); s.read(head)
                        val skip = Id3Reader.tagSize(head)
                        var tail: ByteArray? = null
                        // A positive tag size means a leading tag. Sixteen bytes are already
                        // consumed, so skipping size minus 16 (never below 0) lands at the tag's
                        // end; a size of 1,034 skips 1,018 and reads bytes 1,034 to 1,049 as the
                        // tail.
                        if (skip > 0) {
                            s.skip((skip - 16).toLong().coerceAtLeast(0)); val t = ByteArray(16); s.read(t); tail = t
                        }
                        // sniff looks at the head and, when a tag was present, the 16 bytes after
                        // it; a null result is reported as UNKNOWN.
                        AudioFormat.sniff(head, tail) ?: AudioKind.UNKNOWN
                    } ?: AudioKind.UNKNOWN
                } catch (_: Exception) { AudioKind.UNKNOWN }
                // Each kind maps to the string the web layer expects; the when covers every kind
                // listed here.
                kinds.put(when (kind) {
                    AudioKind.MPEG -> "mpeg"; AudioKind.MP4 -> "mp4"; AudioKind.FLAC -> "flac";
                    AudioKind.OGG -> "ogg"; AudioKind.WAV -> "wav";
                    AudioKind.ID3_MP4 -> "id3+mp4"; AudioKind.UNKNOWN -> "unknown"
                })
            }
            call.resolve(JSObject().put("kinds", kinds))
        }
    }

    @PluginMethod
    fun tagBackups(call: PluginCall) {
        // Runs directly on the bridge thread and returns whatever keys TagFiles.backups lists.
        call.resolve(JSObject().put("keys", JSArray(TagFiles.backups(context))))
    }

    /**
     * Each field is set only when it is present and not JSON null, so an absent or null field
     * means leave unchanged downstream. A picture is Base64-decoded here, and invalid Base64
     * throws inside the caller's try.
     */
    private fun editOf(item: JSONObject) = Id3Writer.Edit(
        title = if (item.has("title") && !item.isNull("title")) item.optString("title") else null,
        artist = if (item.has("artist") && !item.isNull("artist")) item.optString("artist") else null,
        album = if (item.has("album") && !item.isNull("album")) item.optString("album") else null,
        genre = if (item.has("genre") && !item.isNull("genre")) item.optString("genre") else null,
        year = if (item.has("year") && !item.isNull("year")) item.optInt("year") else null,
        trackNo = if (item.has("trackNo") && !item.isNull("trackNo")) item.optInt("trackNo") else null,
        picture = (if (item.has("picture") && !item.isNull("picture")) item.optString("picture") else null)
            ?.let { b64 -> Base64.decode(b64, Base64.DEFAULT) },
    )

    // ---- YouTube ----

    /** Сведения о ролике. Ссылка запоминается — download не тратит
     *  время на второй запрос. */
    @Volatile private var ytLast: Pair<String, YouTube.Info>? = null

    @PluginMethod
    fun youtubeInfo(call: PluginCall) {
        // The link is trimmed; missing or blank input is rejected before any network work.
        val link = call.getString("url")?.trim().orEmpty()
        if (link.isEmpty()) { call.reject(Lang.t("Нет ссылки", "No link")); return }
        // ytWork is one thread, so info and download jobs run strictly one after another.
        ytWork.execute {
            try {
                val info = YouTube.info(link)
                // The latest link and its info are cached for a following download of the same
                // link; the field is volatile because it is written and read from worker threads.
                ytLast = link to info
                call.resolve(JSObject()
                    .put("title", info.title).put("artist", info.artist)
                    .put("uploader", info.uploader).put("durationMs", info.durationMs)
                    .put("thumbnail", info.thumbnail))
            } catch (e: Throwable) {
                // Catching Throwable also covers Errors from the loader; the full error is logged,
                // while the web layer gets only the short text from ytError.
                Log.w("MusicCore", "youtube info", e)
                call.reject(ytError(e))
            }
        }
    }

    /** Скачивание ролика; прогресс идёт событиями youtubeProgress. */
    @PluginMethod
    fun youtubeDownload(call: PluginCall) {
        val link = call.getString("url")?.trim().orEmpty()
        if (link.isEmpty()) { call.reject(Lang.t("Нет ссылки", "No link")); return }
        ytWork.execute {
            try {
                // The cached info is reused only when the trimmed link matches the cached one
                // exactly; otherwise the info is fetched again.
                val info = (ytLast?.takeIf { it.first == link }?.second) ?: YouTube.info(link)
                // Title and artist sent by the caller override the fetched ones; blank values fall
                // back to the fetched info.
                val title = call.getString("title")?.trim()?.takeIf { it.isNotEmpty() } ?: info.title
                val artist = call.getString("artist")?.trim()?.takeIf { it.isNotEmpty() } ?: info.artist
                // Прогресс скачивания — не чаще раза в 200 мс,
                // последний шаг и другие стадии — всегда.
                var lastEmit = 0L
                // Progress events are throttled by wall-clock time. Download events closer than
                // 200 ms to the last emitted event are dropped, unless done equals total: after an
                // event at 1,000 ms, one at 1,150 is dropped and one at 1,250 is sent.
                val saved = YouTube.download(context, info, title, artist) { stage, done, total ->
                    val now = System.currentTimeMillis()
                    // Only the "download" stage is throttled; every other stage and the final
                    // download step always reach the listeners.
                    if (stage == "download" && now - lastEmit <= 200 && done != total) return@download
                    lastEmit = now
                    notifyListeners("youtubeProgress", JSObject()
                        .put("stage", stage).put("done", done).put("total", total))
                }
                // The cache is cleared after a successful save, so a repeated download of the same
                // link fetches fresh info.
                ytLast = null
                call.resolve(JSObject()
                    .put("uri", saved.uri.toString()).put("path", saved.path)
                    .put("name", saved.name))
            } catch (e: Throwable) {
                Log.w("MusicCore", "youtube download", e)
                call.reject(ytError(e))
            }
        }
    }

    /** Превращает исключение загрузчика в короткую причину для экрана. */
    private fun ytError(e: Throwable): String = YouTube.errorText(e)

    /** Сохраняет картинку в кэш обложек; возвращает её хэш и цвета. */
    @PluginMethod
    fun saveCover(call: PluginCall) {
        // Missing data rejects at once on the bridge thread.
        val data = call.getString("data") ?: run { call.reject(Lang.t("нет картинки", "no picture")); return }
        // Decoding and saving run on the plugin worker; bad Base64 throws and ends up in the catch
        // below.
        work.execute {
            try {
                // A null from Covers.save is treated as an unreadable image and rejected with its
                // own message.
                val stored = Covers.save(context, Base64.decode(data, Base64.DEFAULT))
                    ?: run { call.reject(Lang.t("Не удалось прочитать картинку", "Couldn't read the picture")); return@execute }
                call.resolve(
                    JSObject().put("art", stored.hash)
                        .put("color1", stored.color1).put("color2", stored.color2),
                )
            } catch (e: Exception) { call.reject(e.message ?: Lang.t("ошибка", "error")) }
        }
    }

    @PluginMethod
    fun deleteFiles(call: PluginCall) {
        val items = call.getArray("items") ?: JSArray()
        // An empty list resolves with zero deleted and shows no dialog.
        if (items.length() == 0) { call.resolve(JSObject().put("deleted", 0)); return }
        // URIs and keys are built from the same items in the same order.
        val uris = (0 until items.length()).map { Uri.parse(items.getJSONObject(it).optString("uri")) }
        val keys = (0 until items.length()).map { items.getJSONObject(it).optString("key") }
        try {
            val launcher = writeLauncher ?: run {
                call.reject(Lang.t("Запрос на удаление недоступен", "Delete request is unavailable")); return
            }
            // The continuation is stored in the shared pendingWrite slot. A refusal rejects with
            // CANCELLED, and a grant continues on the plugin worker.
            pendingWrite = call to { granted: Boolean ->
                if (!granted) call.reject(Lang.t("Удаление отменено", "Deletion cancelled"), "CANCELLED")
                else work.execute {
                    try {
                        val now = System.currentTimeMillis()
                        // The tracks are not removed from the database; each key is marked with
                        // missing_since set to the current time. "deleted" reports the number of
                        // keys requested.
                        keys.forEach { k -> Database.execute("UPDATE tracks SET missing_since = ? WHERE key = ?", listOf(now, k)) }
                        call.resolve(JSObject().put("deleted", keys.size))
                    } catch (e: Exception) { call.reject(e.message ?: e.toString()) }
                }
            }
            // The delete request asks the user once for all the URIs; the system removes the files
            // when the user approves.
            val intentSender = MediaStore.createDeleteRequest(context.contentResolver, uris).intentSender
            launcher.launch(IntentSenderRequest.Builder(intentSender).build())
        } catch (e: Exception) {
            // Clearing the slot on failure keeps a stale continuation from running on a later
            // dialog result.
            pendingWrite = null
            call.reject(e.message ?: e.toString())
        }
    }

    /**
     * YouTube jobs get their own single thread, so slow downloads do not delay the ordinary plugin
     * worker.
     */
    private val ytWork = Executors.newSingleThreadExecutor { r -> Thread(r, "syrodor-youtube").apply { isDaemon = true } }

    /**
     * Set in load and used by the write and delete requests; it stays null until then.
     */
    private var writeLauncher: ActivityResultLauncher<IntentSenderRequest>? = null
    /**
     * Holds the one call waiting for a consent dialog together with its continuation;
     * onWritePermission reads and clears it.
     */
    private var pendingWrite: Pair<PluginCall, (Boolean) -> Unit>? = null

    // ---- LAN ----
    // Запросы и события (SSE) к серверу в локальной сети идут нативно,
    // мимо WebView.

    @PluginMethod
    fun lanRequest(call: PluginCall) {
        // Requests run on LanHttp's own executor instead of the plugin worker.
        LanHttp.io.execute {
            try {
                // Defaults are GET and a 60,000 ms timeout. A missing url throws, and like any
                // failure here it is rejected with the code OFFLINE.
                val r = LanHttp.request(
                    method = call.getString("method") ?: "GET",
                    url = call.getString("url")!!,
                    headers = call.getObject("headers"),
                    body = call.getString("body"),
                    timeoutMs = call.getInt("timeoutMs") ?: 60_000,
                )
                // A null content type is sent as an empty string.
                call.resolve(JSObject().put("status", r.status).put("body", r.body)
                    .put("contentType", r.contentType ?: ""))
            } catch (e: Exception) {
                call.reject(e.message ?: e.toString(), "OFFLINE")
            }
        }
    }

    @PluginMethod
    fun lanEventsOpen(call: PluginCall) {
        // The id is repeated in every event and close notice, so the web layer can tell several
        // open streams apart.
        val id = call.getString("id")!!
        val url = call.getString("url")!!
        val token = call.getString("token") ?: ""
        LanHttp.open(
            id = id, url = url, token = token,
            onEvent = { name, data -> notifyListeners("lanEvent",
                JSObject().put("id", id).put("name", name).put("data", data)) },
            onClose = { status, type, error -> notifyListeners("lanEventsClosed",
                JSObject().put("id", id).put("status", status ?: 0)
                    .put("contentType", type ?: "").put("error", error ?: "")) },
        )
        // Resolves right after LanHttp.open returns; events and the close notice arrive later as
        // lanEvent and lanEventsClosed.
        call.resolve()
    }

    /** Поднята ли VPN. */
    @PluginMethod
    fun lanVpn(call: PluginCall) =
        call.resolve(JSObject().put("active", LocalNet.vpnActive()))

    @PluginMethod
    fun lanEventsClose(call: PluginCall) {
        // A missing id is passed as an empty string to LanHttp.close.
        LanHttp.close(call.getString("id") ?: "")
        call.resolve()
    }

    // ---- Синхронизация с настоящими файлами (SAF) ----
    // Логика — в [FileSync]; здесь только мост к веб-слою и
    // SAF-папка, выбранная пользователем системным пикером.

    private fun fsWork(call: PluginCall, block: () -> Unit) {
        // Sync work runs on FileSync's executor; any Exception, including missing arguments,
        // rejects the call with its message.
        FileSync.io.execute { try { block() } catch (e: Exception) { call.reject(e.message ?: e.toString()) } }
    }

    private fun fsRoot(call: PluginCall): SafFolder {
        val root = call.getString("root") ?: error(Lang.t("Папка не задана", "No folder set"))
        require(root.startsWith("content://")) { Lang.t("Выбери папку на телефоне заново", "Choose the phone folder again") }
        return SafFolder(context, Uri.parse(root))
    }

    @PluginMethod
    fun fsAccess(call: PluginCall) {
        val root = call.getString("root")
        val uri = root?.takeIf { it.startsWith("content://") }?.let(Uri::parse)
        val granted = uri != null && SafFolder.granted(context, uri) &&
            runCatching { SafFolder(context, uri).entry("")?.dir == true }.getOrDefault(false)
        // The name is sent only when granted, and granted being true implies the uri is not null.
        call.resolve(JSObject().put("granted", granted).put("name", if (granted) SafFolder.label(uri!!) else null))
    }

    /** Системный выбор папки для синхронизации. */
    @PluginMethod
    fun fsPickFolder(call: PluginCall) {
        // The initial-URI extra asks the picker to start at SafFolder.musicUri().
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            .putExtra(android.provider.DocumentsContract.EXTRA_INITIAL_URI, SafFolder.musicUri())
        // The call is saved by Capacitor and answered in onFsFolderPicked.
        startActivityForResult(call, intent, "onFsFolderPicked")
    }

    @ActivityCallback
    private fun onFsFolderPicked(call: PluginCall?, result: ActivityResult) {
        // Without a saved call there is nothing to answer, so the result is dropped.
        if (call == null) return
        val uri = result.data?.data
        if (result.resultCode != Activity.RESULT_OK || uri == null) {
            call.reject(Lang.t("Папка не выбрана", "No folder chosen"), "CANCELLED"); return
        }
        // Годятся только папки внешнего хранилища: память телефона или карта.
        if (uri.authority != "com.android.externalstorage.documents") {
            // Tree URIs from any other provider are rejected before permission is taken.
            call.reject(Lang.t("Выбери папку в памяти телефона или на карте", "Choose a folder on the phone or an SD card")); return
        }
        // Taking a persistable grant keeps read and write access to the folder after the app
        // restarts.
        context.contentResolver.takePersistableUriPermission(
            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        call.resolve(JSObject().put("root", uri.toString()).put("name", SafFolder.label(uri)))
    }

    /** Поиск компьютеров в сети; по умолчанию ждёт 3 секунды. */
    @PluginMethod
    fun fsDiscover(call: PluginCall) = fsWork(call) {
        // Searches for 3,000 ms unless the caller passes "ms".
        call.resolve(JSObject().put("found", FileSync.discover(context, call.getInt("ms", 3000) ?: 3000)))
    }

    @PluginMethod
    fun fsHello(call: PluginCall) = fsWork(call) {
        // The handshake uses no token and a 3,000 ms read timeout.
        val r = FileSync.request(call.getString("base")!!, "/hello", token = null, readMs = 3000)
        call.resolve(JSObject.fromJSONObject(r))
    }

    @PluginMethod
    fun fsPair(call: PluginCall) = fsWork(call) {
        // Pairing posts the entered code and this device's name; the server's JSON reply is passed
        // back unchanged.
        val body = JSONObject().put("code", call.getString("code")).put("name", call.getString("name"))
        val r = FileSync.request(call.getString("base")!!, "/pair", token = null, method = "POST", body = body)
        call.resolve(JSObject.fromJSONObject(r))
    }

    @PluginMethod
    fun fsRemoteList(call: PluginCall) = fsWork(call) {
        // Listing can take long, so the read timeout is 180,000 ms.
        val r = FileSync.request(call.getString("base")!!, "/list", token = call.getString("token"), readMs = 180_000)
        call.resolve(JSObject.fromJSONObject(r))
    }

    /** Хэш файла на компьютере. */
    @PluginMethod
    fun fsRemoteHash(call: PluginCall) = fsWork(call) {
        // URLEncoder encodes spaces as "+", which is replaced with "%20"; "a b/c.mp3" becomes
        // "a%20b%2Fc.mp3".
        val path = "/hash?p=" + URLEncoder.encode(call.getString("p") ?: "", "UTF-8").replace("+", "%20")
        val r = FileSync.request(call.getString("base")!!, path, token = call.getString("token"), readMs = 180_000)
        call.resolve(JSObject.fromJSONObject(r))
    }

    @PluginMethod
    fun fsRemoteTrash(call: PluginCall) = fsWork(call) {
        // base, token and p are required; the expected stat is optional and is built from the
        // "expect" object by FileSync.stat.
        val r = FileSync.trashRemote(
            call.getString("base")!!, call.getString("token")!!, call.getString("p")!!,
            FileSync.stat(call.getObject("expect")),
        )
        call.resolve(JSObject().put("result", r))
    }

    @PluginMethod
    fun fsLocalList(call: PluginCall) = fsWork(call) {
        call.resolve(JSObject().put("files", FileSync.listLocal(fsRoot(call))))
    }

    @PluginMethod
    fun fsLocalHash(call: PluginCall) = fsWork(call) {
        // The requested path first goes through FileSync.checkPath, then the file under the chosen
        // root is hashed.
        call.resolve(JSObject().put("h", FileSync.hashFile(fsRoot(call), FileSync.checkPath(call.getString("p")!!))))
    }

    @PluginMethod
    fun fsLocalTrash(call: PluginCall) = fsWork(call) {
        // Local trash works under the SAF root, with the optional expected stat passed along.
        val r = FileSync.trashLocal(context, fsRoot(call), call.getString("p")!!, FileSync.stat(call.getObject("expect")))
        call.resolve(JSObject().put("result", r))
    }

    @PluginMethod
    fun fsPull(call: PluginCall) = fsWork(call) {
        // The remote path rp is copied to the local path lp; the "from" stat is required and
        // "expect" is optional.
        val r = FileSync.pull(
            context, call.getString("base")!!, call.getString("token")!!, fsRoot(call),
            call.getString("rp")!!, call.getString("lp")!!, FileSync.stat(call.getObject("from"))!!,
            FileSync.stat(call.getObject("expect")),
        )
        call.resolve(JSObject.fromJSONObject(r))
    }

    @PluginMethod
    fun fsPush(call: PluginCall) = fsWork(call) {
        // The mirror of fsPull: local lp is sent to remote rp with the same required and optional
        // stats.
        val r = FileSync.push(
            call.getString("base")!!, call.getString("token")!!, fsRoot(call),
            call.getString("lp")!!, call.getString("rp")!!, FileSync.stat(call.getObject("from"))!!,
            FileSync.stat(call.getObject("expect")),
        )
        call.resolve(JSObject.fromJSONObject(r))
    }

    @PluginMethod
    fun fsCleanTrash(call: PluginCall) = fsWork(call) {
        // Trash older than the given days, 30 by default, is cleaned under the chosen root.
        FileSync.cleanTrash(fsRoot(call), call.getInt("days", 30) ?: 30)
        call.resolve()
    }

    /** Переподключает связь с компьютером. */
    @PluginMethod
    fun remoteLink(call: PluginCall) {
        RemoteLink.relink()
        call.resolve()
    }

    @PluginMethod
    fun setFavoriteState(call: PluginCall) = onMain(call) {
        // Player calls below run on the main thread through onMain; a missing key is sent as an
        // empty string.
        PlayerHub.setFavoriteState(call.getString("key") ?: "", call.getBoolean("value", false) ?: false)
        call.resolve()
    }

    @PluginMethod
    fun setSleepTimer(call: PluginCall) = onMain(call) {
        // Defaults are 0 minutes and endOfTrack false.
        PlayerHub.setSleepTimer(call.getInt("minutes", 0) ?: 0, call.getBoolean("endOfTrack", false) ?: false)
        call.resolve()
    }

    @PluginMethod
    fun setAbLoop(call: PluginCall) = onMain(call) {
        // A missing start or end is passed as -1.
        PlayerHub.setAbLoop(call.data.optLong("startMs", -1L), call.data.optLong("endMs", -1L))
        call.resolve()
    }

    @PluginMethod
    fun setPlaybackParams(call: PluginCall) = onMain(call) {
        // Speed and pitch default to 1.0 and are narrowed to Float.
        PlayerHub.setPlaybackParams(
            call.data.optDouble("speed", 1.0).toFloat(),
            call.data.optDouble("pitch", 1.0).toFloat(),
        )
        call.resolve()
    }

    @PluginMethod
    fun setEffects(call: PluginCall) = onMain(call) {
        // A missing effects object is sent as an empty object.
        PlayerHub.setEffects(call.data.optJSONObject("effects") ?: JSONObject())
        call.resolve()
    }

    @PluginMethod
    fun getOutputs(call: PluginCall) = onMain(call) {
        call.resolve(JSObject.fromJSONObject(PlayerHub.outputsJson()))
    }

    @PluginMethod
    fun setOutput(call: PluginCall) = onMain(call) {
        // An absent or null deviceId passes null to PlayerHub.setOutput.
        val id = if (call.data.has("deviceId") && !call.data.isNull("deviceId")) call.data.optInt("deviceId") else null
        PlayerHub.setOutput(id)
        call.resolve()
    }

    /** Системный выбор вывода звука (Android 14+), иначе — настройки Bluetooth. */
    @PluginMethod
    fun openSystemOutputSwitcher(call: PluginCall) = onMain(call) {
        var shown = false
        // showSystemOutputSwitcher is used only on Android 14 (UPSIDE_DOWN_CAKE) or newer, and any
        // Throwable counts as not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                shown = MediaRouter2.getInstance(context).showSystemOutputSwitcher()
            } catch (_: Throwable) {}
        }
        if (!shown) {
            // Falls back to the Bluetooth settings screen when the switcher was not shown,
            // including on older versions.
            context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        call.resolve()
    }

    // ======================================================================
    // Фоновый плеер [PlayerHub].
    // ======================================================================

    /** Передаёт события хаба (состояние, учёт, управление) в веб-слой;
     *  вешается в load(), снимается в handleOnDestroy(). */
    private val hubListener = object : PlayerHub.Listener {
        // Each hub callback is converted to a JSObject and sent under its own event name; analysis
        // progress goes out as "analysisProgress".
        override fun onState(state: JSONObject) = notifyListeners("state", JSObject.fromJSONObject(state))
        override fun onPlayLogged(event: JSONObject) = notifyListeners("playLogged", JSObject.fromJSONObject(event))
        override fun onNotificationAction(event: JSONObject) = notifyListeners("notificationAction", JSObject.fromJSONObject(event))
        override fun onOutputs(event: JSONObject) = notifyListeners("outputs", JSObject.fromJSONObject(event))
        override fun onAnalysis(event: JSONObject) = notifyListeners("analysisProgress", JSObject.fromJSONObject(event))
        override fun onQueueLow(event: JSONObject) = notifyListeners("queueLow", JSObject.fromJSONObject(event))
    }

    override fun load() {
        // These init calls run on each plugin load, before the listener is attached.
        Lang.init(context)
        LocalNet.init(context)
        PlayerHub.init(context)
        PlayerHub.listeners.add(hubListener)
        PlayerHub.setUiVisible(true)
        // Registering here, at load, rather than per call follows the AndroidX rule that result
        // launchers must be registered before the activity is started; results go to
        // onWritePermission.
        writeLauncher = activity.registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult(),
        ) { onWritePermission(it) }
    }

    override fun handleOnResume() {
        // Resume and pause tell the hub whether the UI is in front.
        PlayerHub.setUiVisible(true)
    }

    override fun handleOnPause() {
        PlayerHub.setUiVisible(false)
    }

    override fun handleOnDestroy() {
        // Removing the listener stops the hub from calling into a plugin whose bridge is gone, and
        // any preview is stopped.
        PlayerHub.listeners.remove(hubListener)
        preview?.stop()
    }

    /** Язык интерфейса и правило учёта прослушиваний. */
    @PluginMethod
    fun configure(call: PluginCall) {
        val lang = call.getString("lang")
        // The widget and player buttons are refreshed only when Lang.set returns true.
        if (lang != null && Lang.set(context, lang)) {
            WidgetUpdater.update(context)
            PlayerHub.refreshButtons()
        }
        val counting = call.getObject("counting")
        if (counting != null) {
            // Missing counting fields fall back to 30,000 ms minimum track length, a 0.5 fraction
            // and 240,000 ms of listening.
            PlayerHub.tracker.rule = PlayTracker.Rule(
                counting.optLong("minTrackMs", 30_000L),
                counting.optDouble("minFraction", 0.5),
                counting.optLong("minListenMs", 240_000L),
            )
        }
        call.resolve()
    }

    /** Настройки звука из веб-слоя. */
    @PluginMethod
    fun setAudioSettings(call: PluginCall) = onMain(call) {
        // The whole call data is passed to the hub unchanged.
        PlayerHub.setAudioSettings(call.data); call.resolve()
    }

    /** Полная замена очереди; возвращает её ревизию. */
    @PluginMethod
    fun setQueue(call: PluginCall) = onMain(call) {
        // Defaults are index 0, position 0 and play true; the revision returned by the hub is sent
        // back.
        val rev = PlayerHub.setQueue(
            PlayerHub.parseItems(call.getArray("items")),
            call.getInt("index", 0) ?: 0,
            call.data.optLong("positionMs", 0L),
            call.getBoolean("play", true) ?: true,
        )
        call.resolve(JSObject().put("rev", rev))
    }

    /** Пакет правок очереди; возвращает ревизию. */
    @PluginMethod
    fun editQueue(call: PluginCall) = onMain(call) {
        // A missing edits array is sent as an empty array, and the call still returns a revision.
        call.resolve(JSObject().put("rev", PlayerHub.editQueue(call.getArray("edits") ?: JSArray())))
    }

    @PluginMethod
    fun skipTo(call: PluginCall) = onMain(call) {
        // Defaults are index 0 and play true.
        PlayerHub.skipTo(call.getInt("index", 0) ?: 0, call.getBoolean("play", true) ?: true)
        call.resolve()
    }

    @PluginMethod
    fun control(call: PluginCall) = onMain(call) {
        // Любое управление плеером останавливает предпрослушку.
        preview?.stop()
        // A missing action is sent as an empty string.
        PlayerHub.control(call.getString("action") ?: "")
        call.resolve()
    }

    @PluginMethod
    fun seekTo(call: PluginCall) = onMain(call) {
        PlayerHub.seekTo(call.data.optLong("positionMs", 0L)); call.resolve()
    }

    @PluginMethod
    fun setRepeat(call: PluginCall) = onMain(call) {
        // A missing mode defaults to "off".
        PlayerHub.setRepeat(call.getString("mode") ?: "off"); call.resolve()
    }

    @PluginMethod
    fun getState(call: PluginCall) = onMain(call) {
        call.resolve(JSObject.fromJSONObject(PlayerHub.snapshotJson()))
    }

    /** Предпрослушка: создаётся при первом обращении. */
    private var preview: Preview? = null
    /**
     * The preview is built lazily on first use, always from onMain callers, so on the main thread;
     * its end callback emits previewEnded.
     */
    private fun previewer(): Preview = preview ?: Preview(context) {
        notifyListeners("previewEnded", JSObject())
    }.also { preview = it }

    @PluginMethod
    fun previewSnippet(call: PluginCall) = onMain(call) {
        // The live track is paused first, so only the preview is heard.
        PlayerHub.control("pause") // живой трек встаёт — звучит только врезка или переход
        previewer().snippet(
            uri = call.getString("uri") ?: "",
            fromMs = call.data.optLong("fromMs", 0L),
            durationMs = call.data.optLong("durationMs", 15_000L),
            gainDb = call.data.optDouble("gainDb", 0.0),
        )
        call.resolve()
    }

    @PluginMethod
    fun previewJunction(call: PluginCall) = onMain(call) {
        PlayerHub.control("pause") // живой трек встаёт — звучит только разрез
        val d = call.data
        // The web argument names differ from the Preview parameters: atMs becomes aOutMs, cueMs
        // becomes bInMs, duckDb becomes gainDeltaDb, leadMs becomes contextMs and tailMs becomes
        // aTailMs; a missing atMs is 0.
        previewer().junction(
            aUri = d.optString("aUri"), aOutMs = d.optLong("atMs"),
            bUri = d.optString("bUri"), bInMs = d.optLong("cueMs", 0L),
            junction = d.optString("type", "crossfade"),
            durationMs = d.optLong("durationMs", 6_000L),
            curve = d.optString("curve", "equalPower"),
            gainDeltaDb = d.optDouble("duckDb", -9.0),
            contextMs = d.optLong("leadMs", 8_000L),
            aTailMs = d.optLong("tailMs", 8_000L),
        )
        call.resolve()
    }

    @PluginMethod
    fun previewStop(call: PluginCall) = onMain(call) {
        preview?.stop(); call.resolve()
    }

    // ---- Экспорт данных во внешнее хранилище ----
    // Файл создаётся через системное окно выбора места (SAF).

    /** Данные экспорта ждут здесь, пока пользователь выбирает файл. */
    private val exportStash get() = File(context.cacheDir, "export-pending.bin")

    @PluginMethod
    fun exportFile(call: PluginCall) {
        // Defaults are the JSON mime type and the name "amber-backup.json".
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(call.getString("mime") ?: "application/json")
            .putExtra(Intent.EXTRA_TITLE, call.getString("name") ?: "amber-backup.json")
        // Данные сразу пишутся во временный файл, а не ждут результата
        // пикера внутри вызова.
        try {
            val data = call.getString("data") ?: ""
            // With base64 set the data is decoded to bytes, otherwise it is taken as UTF-8 text.
            val bytes = if (call.getBoolean("base64", false) == true) Base64.decode(data, Base64.DEFAULT)
                        else data.toByteArray(Charsets.UTF_8)
            // The stash is one fixed file in the cache, so a new export replaces any earlier
            // pending data.
            exportStash.writeBytes(bytes)
        } catch (e: Exception) { call.reject(e.message ?: Lang.t("Не удалось подготовить файл", "Couldn't prepare the file")); return }
        // Removing the payload keeps a large export out of the saved call's JSON.
        call.data.remove("data") // чтобы большой бэкап не сел в JSON вызова
        startActivityForResult(call, intent, "onExportPicked")
    }

    @ActivityCallback
    private fun onExportPicked(call: PluginCall?, result: ActivityResult) {
        val call = call ?: return
        val uri = result.data?.data
        if (result.resultCode != Activity.RESULT_OK || uri == null) {
            // A cancel deletes the stash, so no pending data is left behind.
            exportStash.delete()
            call.reject(Lang.t("Сохранение отменено", "Saving cancelled"), "CANCELLED"); return
        }
        onWork(call) {
            val src = exportStash
            // If the stash is gone by the time the picker returns, the call is rejected and the
            // user is asked to export again.
            if (!src.exists()) {
                call.reject(Lang.t("Данные для сохранения потерялись, повтори экспорт", "The data to save was lost, repeat the export"))
                return@onWork
            }
            // Mode "wt" truncates the target before copying; when no stream opens, the call is
            // rejected and the stash is kept.
            context.contentResolver.openOutputStream(uri, "wt")?.use { out ->
                src.inputStream().use { it.copyTo(out) }
            } ?: run { call.reject(Lang.t("Не удалось открыть файл для записи", "Couldn't open the file for writing")); return@onWork }
            // The stash is deleted only after a successful copy.
            src.delete()
            call.resolve(JSObject().put("uri", uri.toString()))
        }
    }

    // ---- Импорт из файла (системный выбор) ----
    // Парный экспорту: возвращает имя и содержимое выбранного файла как есть.

    @PluginMethod
    fun importFile(call: PluginCall) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/json", "text/plain", "application/octet-stream"))
        startActivityForResult(call, intent, "onImportPicked")
    }

    @ActivityCallback
    private fun onImportPicked(call: PluginCall?, result: ActivityResult) {
        val call = call ?: return
        val uri = result.data?.data
        if (result.resultCode != Activity.RESULT_OK || uri == null) {
            call.reject(Lang.t("Выбор файла отменён", "File selection cancelled"), "CANCELLED"); return
        }
        onWork(call) {
            val resolver = context.contentResolver
            // The display name is taken from the first cursor row; with no row or no cursor it
            // falls back to "backup.json".
            val name = resolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: "backup.json"
            // The whole file is read into memory and decoded as UTF-8, whatever its type.
            val text = resolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?: run { call.reject(Lang.t("Не удалось прочитать файл", "Couldn't read the file")); return@onWork }
            call.resolve(JSObject().put("name", name).put("data", text))
        }
    }

    // ---- Автобэкап в папку пользователя ----
    // Файлы бэкапа с ротацией, рядом — снимок БД.

    /** Выбор папки бэкапа: системный пикер, полученное право сохраняется. */
    @PluginMethod
    fun chooseBackupFolder(call: PluginCall) {
        // The chosen folder comes back in onBackupFolderPicked.
        startActivityForResult(call, Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), "onBackupFolderPicked")
    }

    @ActivityCallback
    private fun onBackupFolderPicked(call: PluginCall?, result: ActivityResult) {
        val call = call ?: return
        val uri = result.data?.data
        if (result.resultCode != Activity.RESULT_OK || uri == null) {
            call.reject(Lang.t("Папка не выбрана", "No folder chosen"), "CANCELLED"); return
        }
        // A persistable grant lets later writeBackup calls reach the folder after a restart.
        context.contentResolver.takePersistableUriPermission(
            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        call.resolve(JSObject().put("uri", uri.toString()))
    }

    /** Один запуск бэкапа: файл бэкапа с ротацией и снимок БД рядом. */
    @PluginMethod
    fun writeBackup(call: PluginCall) = onWork(call) {
        // A missing folderUri throws through error(), and onWork rejects with its text.
        val tree = Uri.parse(call.getString("folderUri") ?: error(Lang.t("Папка не задана", "No folder set")))
        val keep = call.getInt("keep", 14) ?: 14
        // Locale.US keeps the digits in the name fixed. Both files of one run share this
        // minute-precision stamp, so they can be matched.
        val stamp = SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(Date())
        // The JSON backup is written first, and its returned URI is what the call reports.
        val written = Backups.write(
            context, tree, "amber-backup-$stamp.json",
            "application/json", (call.getString("json") ?: "").toByteArray(Charsets.UTF_8),
        )
        // Backups starting with "amber-backup-" are pruned to the keep count, 14 by default.
        Backups.prune(context, tree, "amber-backup-", keep)
        // Рядом — снимок самой БД.
        val snap = Backups.snapshotDb(context)
        // The database snapshot is read fully into memory before it is written to the folder.
        Backups.write(context, tree, "amber-db-$stamp.sqlite", "application/octet-stream", snap.readBytes())
        // The temporary snapshot file is deleted once it has been written.
        snap.delete()
        // Database copies keep at most 7: keep 14 keeps 7, while keep 3 keeps 3.
        Backups.prune(context, tree, "amber-db-", minOf(keep, 7))
        call.resolve(JSObject().put("uri", written.toString()))
    }
}
