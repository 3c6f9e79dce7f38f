/*
 * Keeps a device folder, reached through SafFolder, in step with a computer that serves an HTTP
 * API and announces itself by UDP beacons. Every change is guarded by a Stat, a size plus a
 * millisecond mtime: a file is only replaced, uploaded or trashed if it still matches the expected
 * Stat, with one second of mtime tolerance, and otherwise the answer is "changed". Deleted or
 * overwritten local files go to a dated trash folder instead of being removed. pull and push
 * return JSON objects with ok/why/message instead of throwing for most failures, while request
 * throws HttpFail.
 */
package app.syrodor.player.filesync

import android.content.Context
import android.media.MediaScannerConnection
import android.net.wifi.WifiManager
import app.syrodor.player.core.Lang
import app.syrodor.player.online.LocalNet
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object FileSync {

    /**
     * UDP port that discover binds to in order to hear beacons.
     */
    const val BEACON_PORT = 47863
    /**
     * Prefix that open puts between the base address and every API path.
     */
    private const val API = "/amber-sync/v1"
    /**
     * Because the name starts with a dot, ignored() skips this folder, so trashed files never
     * appear in listLocal.
     */
    const val TRASH = ".amber-trash"

    /** Однопоточный фоновый пул для работы синхронизации. */
    val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "amber-filesync").apply { isDaemon = true }
    }

    // ============ сверка списков =================================================

    /** Сведения о файле: размер и mtime в мс. */
    class Stat(val s: Long, val m: Long) {
        /**
         * Uses the same "s"/"m" keys that stat() reads back.
         */
        fun json(): JSONObject = JSONObject().put("s", s).put("m", m)
    }
    /**
     * A null object gives null; missing keys become 0 through optLong.
     */
    fun stat(j: JSONObject?): Stat? = j?.let {
        Stat(it.optLong("s"), it.optLong("m"))
    }

    /**
     * Сверка с допуском в секунду по mtime; при expect == null файла
     * быть не должно.
     */
    private fun matches(root: SafFolder, p: String, expect: Stat?): Boolean {
        // With expect null the check passes only when nothing exists at p. Otherwise it needs a
        // file, not a folder, of exactly the expected size and an mtime off by less than 1000 ms.
        // For example, expected m=5000 accepts 5999 but rejects 6000.
        val e = root.entry(p)
        if (expect == null) return e == null
        return e != null && !e.dir && e.size == expect.s &&
            kotlin.math.abs(e.mtime - expect.m) < 1000
    }

    /** Скрытые части пути, системные файлы Windows и наши временные файлы не синхронизируются. */
    fun ignored(p: String): Boolean {
        // The whole path is checked, so "Music/.cache/a.mp3" is ignored, and so is "a//b" because
        // of its empty part. Only the last part is lowercased, so "Thumbs.db" matches.
        val parts = p.split('/')
        val name = parts.last().lowercase()
        return parts.any { it.isEmpty() || it.startsWith(".") } ||
            name == "desktop.ini" || name == "thumbs.db" ||
            name.endsWith(".amber-part") || name.endsWith(".tmp")
    }

    /** Отвергает пустой путь, обратные слэши и части «.», «..» или пустые. */
    fun checkPath(p: String): String {
        // Rejects "a/../b", "/a" and "a/" alike, because a leading or trailing slash produces an
        // empty part.
        val ok = p.isNotEmpty() && !p.contains('\\') &&
            p.split('/').none { it == ".." || it == "." || it.isEmpty() }
        // require throws IllegalArgumentException with the localized text.
        require(ok) { Lang.t("Недопустимый путь", "Invalid path") }
        return p
    }

    /**
     * Produces a flat list of files only, each as {p, s, m} with '/'-joined relative paths;
     * folders are not listed themselves.
     */
    fun listLocal(root: SafFolder): JSONArray {
        val out = JSONArray()
        fun walk(rel: String) {
            for (e in root.children(rel)) {
                val p = if (rel.isEmpty()) e.name else "$rel/${e.name}"
                // The check runs before recursing, so an ignored folder's whole subtree is
                // skipped.
                if (ignored(p)) continue
                if (e.dir) walk(p)
                else out.put(JSONObject().put("p", p).put("s", e.size).put("m", e.mtime))
            }
        }
        walk("")
        return out
    }

    /** SHA-1 файла, считается потоком. */
    fun hashFile(root: SafFolder, p: String): String {
        // Streams in 64 KiB chunks, and the result is lowercase hex with two characters per byte,
        // 40 characters in total.
        val md = MessageDigest.getInstance("SHA-1")
        root.read(p).use { inp ->
            val buf = ByteArray(65536)
            while (true) {
                val n = inp.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    // ============ корзина ========================================================

    /**
     * Удалить — значит перенести в <корень>/.amber-trash/<дата>/<путь>.
     */
    fun moveToTrash(ctx: Context, root: SafFolder, p: String) {
        // The .nomedia marker is created with the trash folder and tells the Android media scanner
        // to skip the trash. Its presence is also taken to mean that TRASH already exists.
        if (!root.exists("$TRASH/.nomedia")) {
            root.ensureDir(TRASH)
            root.write(root.create("$TRASH/.nomedia")).close()
        }
        // Locale.US keeps the folder name as plain yyyy-MM-dd digits, which cleanTrash relies on
        // for its regex and string comparison.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        var dir = SafFolder.parentOf(p)
        // Mirrors the file's parent, so "Music/a.mp3" goes into ".amber-trash/<day>/Music".
        dir = if (dir.isEmpty()) "$TRASH/$day" else "$TRASH/$day/$dir"
        root.ensureDir(dir)
        val name = p.substringAfterLast('/')
        var src = p
        // Имя в корзине уже занято — сначала переименовываем с меткой времени.
        if (root.exists("$dir/$name")) {
            // The file is first renamed in place to "<millis>-name", and src is then pointed at
            // the renamed path in the same parent.
            val stamped = "${System.currentTimeMillis()}-$name"
            if (!root.rename(p, stamped))
                throw IOException(Lang.t(
                    "Не удалось убрать «$name» в корзину",
                    "Couldn't move “$name” to the trash"))
            val prev = SafFolder.parentOf(p)
            src = if (prev.isEmpty()) stamped else "$prev/$stamped"
        }
        // Moves src into dir under its current name.
        if (!root.move(src, dir))
            throw IOException(Lang.t(
                "Не удалось убрать «$name» в корзину",
                "Couldn't move “$name” to the trash"))
        // Scans the original path so the media index drops the vanished file. If pathOf gives
        // null, scan does nothing.
        scan(ctx, root, p)
    }

    /**
     * Уносит файл в корзину, только если он совпадает с expect.
     * Возвращает "missing", "changed" или "" при успехе.
     */
    fun trashLocal(ctx: Context, root: SafFolder, p: String, expect: Stat?): String {
        // An invalid path throws instead of returning a code.
        checkPath(p)
        if (!root.exists(p)) return "missing"
        // A null expect counts as "changed", because the file is known to exist and no version was
        // agreed to.
        if (expect == null || !matches(root, p, expect)) return "changed"
        moveToTrash(ctx, root, p)
        return ""
    }

    /** Удаляет из корзины папки-даты старше days дней. */
    fun cleanTrash(root: SafFolder, days: Int) {
        if (!root.exists(TRASH)) return
        // days*86400000L is computed as Long. yyyy-MM-dd strings sort in date order, so a plain
        // string comparison is enough: a folder named exactly the cutoff day is kept, and older
        // ones are deleted. The regex leaves anything that is not a date folder untouched.
        val cutoff = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .format(Date(System.currentTimeMillis() - days * 86400000L))
        for (e in root.children(TRASH)) {
            if (e.dir && e.name < cutoff && Regex("""\d{4}-\d{2}-\d{2}""").matches(e.name))
                root.delete("$TRASH/${e.name}")
        }
    }

    private fun scan(ctx: Context, root: SafFolder, p: String) {
        val path = root.pathOf(p) ?: return
        MediaScannerConnection.scanFile(ctx, arrayOf(path), null, null)
    }

    // ============ HTTP к компьютеру ==============================================

    /**
     * Открыть соединение к API компьютера: токен, если есть, и язык
     * интерфейса в Accept-Language.
     */
    private fun open(
        base: String, path: String, token: String?,
        method: String = "GET", readMs: Int = 60_000,
    ): HttpURLConnection {
        // Builds the URL as base + API + path. The connect timeout is fixed at 5 s, while the read
        // timeout comes from the caller.
        val c = LocalNet.open(URL(base + API + path))
        c.requestMethod = method
        c.connectTimeout = 5000
        c.readTimeout = readMs
        c.useCaches = false
        if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
        c.setRequestProperty("Accept-Language", Lang.tag)
        return c
    }

    private fun readBody(c: HttpURLConnection): String {
        // Codes of 400 and above are read from errorStream, which may be null; an empty string is
        // then returned.
        val s = (if (c.responseCode < 400) c.inputStream else c.errorStream) ?: return ""
        return s.bufferedReader().use { it.readText() }
    }

    private fun jsonOrFail(c: HttpURLConnection): JSONObject {
        val code = c.responseCode
        val body = readBody(c)
        // A body that is not JSON becomes an empty object, so a 2xx answer with such a body
        // returns {}.
        val j = runCatching { JSONObject(body) }.getOrElse { JSONObject() }
        if (code !in 200..299) {
            val msg = j.optString("error").ifEmpty {
                Lang.t("Компьютер ответил $code", "The computer responded $code")
            }
            // "why" is passed on as null when it is absent or empty.
            throw HttpFail(code, j.optString("why").ifEmpty { null }, msg)
        }
        return j
    }

    /**
     * Carries the HTTP status and the computer's refusal code alongside the readable message.
     */
    class HttpFail(
        val code: Int,
        /** Код отказа из ответа компьютера, если он есть. */
        val why: String?,
        message: String,
    ) : IOException(message)

    fun request(
        base: String, path: String, token: String?, method: String = "GET",
        body: JSONObject? = null, readMs: Int = 60_000,
    ): JSONObject {
        /**
         * Throws HttpFail for codes outside 2xx, and other IOExceptions propagate. The connection
         * is disconnected in every case.
         */
        val c = open(base, path, token, method, readMs)
        try {
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            return jsonOrFail(c)
        } finally {
            c.disconnect()
        }
    }

    private fun q(s: String): String =
        URLEncoder.encode(s, Charsets.UTF_8.name()).replace("+", "%20")

    /** «none» или «размер:mtime». */
    private fun expectParam(e: Stat?): String =
        if (e == null) "none" else "${e.s}:${e.m}"

    /** Ответ-отказ с причиной why и необязательным текстом. */
    private fun fail(why: String, message: String? = null): JSONObject {
        val r = JSONObject().put("ok", false).put("why", why)
        if (message != null) r.put("message", message)
        return r
    }

    /**
     * Скачивает файл с компьютера во временный .amber-part и ставит его
     * на место lp; прежняя версия, если была, уходит в корзину.
     */
    fun pull(
        ctx: Context, base: String, token: String, root: SafFolder,
        rp: String, lp: String, from: Stat, expect: Stat?,
    ): JSONObject {
        checkPath(lp)
        // Checks before touching the network; expect null means nothing may exist at lp yet.
        if (!matches(root, lp, expect)) return fail("changed")

        val c = open(base, "/file?p=${q(rp)}", token, readMs = 120_000)
        val name = lp.substringAfterLast('/')
        val dir = SafFolder.parentOf(lp)
        // "Music/a.mp3" downloads into "Music/.a.mp3.amber-part". That name is hidden and ends in
        // .amber-part, so ignored() excludes it.
        val partP = (if (dir.isEmpty()) "" else "$dir/") + ".$name.amber-part"
        // Stays true from creation until the final rename, so finally deletes the temporary file
        // on any early return or exception.
        var part = false
        try {
            val code = c.responseCode
            // A 404 means the remote file is gone, which is reported as "changed".
            if (code == 404) return fail("changed")
            if (code != 200) {
                val j = runCatching { JSONObject(readBody(c)) }.getOrNull()
                val why = j?.optString("why")
                val message = j?.optString("error")
                return fail(if (why.isNullOrEmpty()) "error" else why, message)
            }
            // A missing or non-numeric header becomes -1, which fails the version check below.
            val got = Stat(c.getHeaderField("X-Size")?.toLongOrNull() ?: -1L,
                           c.getHeaderField("X-Mtime")?.toLongOrNull() ?: -1L)
            // На компьютере уже другая версия — не скачиваем.
            if (got.s != from.s || kotlin.math.abs(got.m - from.m) >= 1000)
                return fail("changed")

            // Качаем во временный файл, чтобы не оставить недокачанный на месте.
            if (root.exists(partP)) root.delete(partP)
            val u = root.create(partP)
            part = true
            c.inputStream.use { inp -> root.write(u).use { out -> inp.copyTo(out, 65536) } }

            val st = root.stat(partP)
            // Only the size is compared against from; the content is not hashed.
            if (st == null || st.s != from.s)
                return fail("error", Lang.t("Файл пришёл не целиком", "The file arrived incomplete"))
            // Checked again because the local file may have changed during the download.
            if (!matches(root, lp, expect)) return fail("changed")

            // A non-null expect means an old version exists, so it goes to the trash before the
            // new file takes its name. An IOException from moveToTrash propagates, and the
            // temporary file is still deleted.
            if (expect != null) moveToTrash(ctx, root, lp)
            // Renames within the same folder, from the temporary name to the final one.
            if (!root.rename(partP, name))
                return fail("error", Lang.t("Не удалось сохранить «$name", "Couldn't save “$name"))
            part = false
            scan(ctx, root, lp)

            // The result reports the stored local Stat alongside the remote Stat from the headers.
            val local = root.stat(lp) ?: return fail("error",
                Lang.t("Не удалось сохранить «$name", "Couldn't save “$name"))
            return JSONObject().put("ok", true)
                .put("local", local.json())
                .put("remote", got.json())
        } catch (e: SocketTimeoutException) {
            return fail("error", Lang.t("Компьютер не отвечает", "The computer doesn't respond"))
        } finally {
            if (part) root.delete(partP)
            c.disconnect()
        }
    }

    /**
     * Отправляет файл lp на компьютер поверх версии expect.
     */
    fun push(
        base: String, token: String, root: SafFolder,
        lp: String, rp: String, from: Stat, expect: Stat?,
    ): JSONObject {
        checkPath(lp)
        // Here the local file must still equal from, the version being sent, while expect
        // describes the remote version to overwrite.
        if (!matches(root, lp, from)) return fail("changed")
        val query = "?p=${q(rp)}&s=${from.s}&m=${from.m}&expect=${expectParam(expect)}"
        val c = open(base, "/file$query", token, "PUT", readMs = 120_000)
        try {
            c.doOutput = true
            // The body is declared as exactly from.s bytes, so a file whose length changed since
            // the check makes the upload fail.
            c.setFixedLengthStreamingMode(from.s)
            c.setRequestProperty("Content-Type", "application/octet-stream")
            root.read(lp).use { inp -> c.outputStream.use { out -> inp.copyTo(out, 65536) } }
            val code = c.responseCode
            // The remote Stat is taken from the "s"/"m" fields of the answer, which become 0 if
            // they are missing.
            val j = runCatching { JSONObject(readBody(c)) }.getOrElse { JSONObject() }
            if (code == 200) {
                return JSONObject().put("ok", true)
                    .put("local", from.json())
                    .put("remote", Stat(j.optLong("s"), j.optLong("m")).json())
            }
            return fail(
                j.optString("why").ifEmpty { "error" },
                j.optString("error").ifEmpty {
                    Lang.t("Компьютер ответил $code", "The computer responded $code")
                },
            )
        } catch (e: SocketTimeoutException) {
            return fail("error", Lang.t("Компьютер не отвечает", "The computer doesn't respond"))
        } finally {
            c.disconnect()
        }
    }

    /** Унос в корзину на компьютере; результат — поле result ответа, по умолчанию «changed». */
    fun trashRemote(base: String, token: String, p: String, expect: Stat?): String {
        // request throws HttpFail on a non-2xx answer; a success without a "result" field reads as
        // "changed".
        val r = request(base, "/trash", token, "POST",
            JSONObject().put("p", p).put("expect", expectParam(expect)))
        return r.optString("result", "changed")
    }

    /**
     * Слушает UDP-маяки на BEACON_PORT в течение ms миллисекунд и отдаёт
     * найденные компьютеры, по одному на ключ; последний побеждает.
     */
    fun discover(ctx: Context, ms: Int): JSONArray {
        // Multicast-блокировка на время прослушивания.
        val wifi = ctx.applicationContext
            .getSystemService(WifiManager::class.java)
        // The lock is not reference counted, so the single release in finally drops it. Without a
        // WifiManager, listening runs with no lock.
        val lock = wifi?.createMulticastLock("amber-filesync")?.apply {
            setReferenceCounted(false)
            acquire()
        }
        // A beacon with a known id replaces the stored entry but keeps its first position. Beacons
        // without an id all share the key "".
        val found = LinkedHashMap<String, JSONObject>()
        try {
            // The socket is created unbound so that reuseAddress can be set before bind.
            DatagramSocket(null).use { s ->
                s.reuseAddress = true
                s.broadcast = true
                LocalNet.bind(s)
                s.bind(InetSocketAddress(BEACON_PORT))
                val endAt = System.currentTimeMillis() + ms
                // Datagrams longer than 2048 bytes are cut off, usually fail to parse as JSON, and
                // are skipped.
                val buf = ByteArray(2048)
                while (System.currentTimeMillis() < endAt) {
                    // Waits for the remaining time, clamped to 1–1000 ms, so the clock is
                    // rechecked at least once a second. With ms=2500 the waits are at most 1000,
                    // 1000 and 500 ms. If ms ≤ 0 the loop never runs and the result is empty.
                    s.soTimeout = (endAt - System.currentTimeMillis()).coerceIn(1, 1000).toInt()
                    val pkt = DatagramPacket(buf, buf.size)
                    try {
                        s.receive(pkt)
                    } catch (e: SocketTimeoutException) {
                        continue
                    }
                    // Decoded with the default charset; packets that are not JSON are skipped.
                    val b = runCatching { JSONObject(String(pkt.data, 0, pkt.length)) }.getOrNull()
                        ?: continue
                    if (b.optString("amber") != "filesync") continue
                    val port = b.optInt("port")
                    val key = b.optString("id")
                    // The host comes from the packet's sender address, not from the beacon body.
                    found[key] = JSONObject()
                        .put("host", pkt.address.hostAddress)
                        .put("port", port)
                        .put("id", key)
                        .put("name", b.optString("name"))
                }
            }
        } finally {
            // Runs even if binding fails, so the lock is never left held.
            lock?.release()
        }
        return JSONArray(found.values.toList())
    }
}
