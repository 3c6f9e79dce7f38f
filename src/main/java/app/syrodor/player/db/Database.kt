/*
 * Opens the app's SQLite database once per process and gives callers plain, synchronous SQL access
 * to it. On open, the file is checked; if the open or the check fails, the file is set aside and
 * the newest daily snapshot is copied into its place. A corruption callback only drops a marker
 * file, so the next open runs the deeper check. After init, a daemon thread takes at most one
 * VACUUM INTO snapshot per day. init must run before getDb, query, execute or batch.
 */
package app.syrodor.player.db

import android.content.Context
import android.database.Cursor
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteProgram
import android.util.Base64
import android.util.Log
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Прямой, синхронный доступ к встроенной SQLite: открытие с проверкой
 * целостности, восстановление из ежедневных слепков и простые запросы.
 */
object Database {

    private const val TAG = "syrodor-db"
    private const val DB_NAME = "syrodor.db"

    /**
     * A single daemon thread runs queued background work one task at a time, so it never keeps the
     * process alive on exit. The snapshot task is queued here.
     */
    val io: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, TAG).apply { isDaemon = true } }

    /**
     * Volatile, so that the unlocked reads in init and getDb see the value written inside the
     * synchronized block.
     */
    @Volatile private var instance: SQLiteDatabase? = null

    /**
     * Один раз за жизнь процесса открывает базу. Повторный вызов
     * вернёт тот же экземпляр.
     */
    fun init(context: Context): SQLiteDatabase {
        // Double-checked locking. This fast path skips the lock once a database is open, and the
        // second check inside the lock stops two racing callers from both opening it.
        instance?.let { return it }
        synchronized(this) {
            instance?.let { return it }
            val app = context.applicationContext
            // The parent directory is created first, so that CREATE_IF_NECESSARY can create the
            // file on a fresh install.
            val file = app.getDatabasePath(DB_NAME).also { it.parentFile?.mkdirs() }
            val db = openChecked(app, file)
            // SCHEMA runs after openChecked, so a database restored from a snapshot, or a freshly
            // created empty one, also gets the native tables.
            SCHEMA.forEach { db.execSQL(it) }
            // Ежедневный слепок — в фоне, не на пути старта.
            instance = db
            // instance must be assigned before this task runs, because snapshotIfDue reads it
            // through getDb. Otherwise the task would fail, log a warning and take no snapshot.
            io.execute { snapshotIfDue(app) }
            return db
        }
    }

    /**
     * Таблицы, которые читает и пишет нативный код. IF NOT EXISTS: на каждом открытии, в том
     * числе после восстановления из слепка. Остальные таблицы создаёт веб-слой.
     */
    private val SCHEMA = listOf(
        """CREATE TABLE IF NOT EXISTS tracks (key TEXT PRIMARY KEY, media_id INTEGER, uri TEXT, path TEXT,
           folder TEXT, file_name TEXT, size INTEGER, mtime INTEGER, title TEXT, artist TEXT, album TEXT,
           album_artist TEXT, genre TEXT, year INTEGER, track_no INTEGER, disc_no INTEGER, duration_ms INTEGER,
           bitrate INTEGER, sample_rate INTEGER, mime TEXT, art TEXT, color1 TEXT, color2 TEXT, has_lyrics INTEGER,
           rg_track_db REAL, rg_album_db REAL, popm INTEGER, added_at INTEGER, updated_at INTEGER, missing_since INTEGER)""",
        """CREATE TABLE IF NOT EXISTS track_user (key TEXT PRIMARY KEY, favorite_at INTEGER, duels INTEGER,
           gain_offset_db REAL, no_shuffle INTEGER, custom_art TEXT, updated_at INTEGER)""",
        """CREATE TABLE IF NOT EXISTS play_events (id INTEGER PRIMARY KEY, track_key TEXT, started_at INTEGER,
           tz_offset INTEGER, local_day TEXT, local_hour INTEGER, weekday INTEGER, listened_ms INTEGER,
           pos_start_ms INTEGER, pos_end_ms INTEGER, duration_ms INTEGER, source_type TEXT, source_id TEXT,
           output TEXT, session_id INTEGER, ended_at INTEGER, end_reason TEXT, counted INTEGER)""",
        """CREATE TABLE IF NOT EXISTS analysis (key TEXT PRIMARY KEY, lufs REAL, true_peak_db REAL,
           intro_silence_ms INTEGER, outro_silence_ms INTEGER, waveform TEXT, energy REAL, bpm REAL,
           analyzed_at INTEGER, wave_v INTEGER)""",
        "CREATE TABLE IF NOT EXISTS key_aliases (old TEXT PRIMARY KEY, new TEXT, at INTEGER)",
        "CREATE TABLE IF NOT EXISTS sync_state (k TEXT PRIMARY KEY, v TEXT)",
    )

    private fun open(file: File, app: Context): SQLiteDatabase {
        // The handler does not repair anything or delete the file. It only leaves the marker that
        // openChecked reads on the next open.
        val handler = DatabaseErrorHandler {
            Log.e(TAG, "SQLite сообщил о повреждении базы")
            // Отметка сейчас, проверка и восстановление — при следующем открытии.
            try { File(app.filesDir, CORRUPT_MARKER).createNewFile() } catch (_: Exception) {}
        }
        val db = SQLiteDatabase.openDatabase(
            file.path, null,
            SQLiteDatabase.CREATE_IF_NECESSARY or SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING,
            handler
        )
        // With write-ahead logging, NORMAL skips an fsync on each commit. An app crash loses no
        // committed data, but a power loss can drop the last commits.
        db.execSQL("PRAGMA synchronous = NORMAL")
        return db
    }

    private const val CORRUPT_MARKER = "db-corrupt"
    private const val RECOVERY_NOTE = "db-recovered"
    private const val SNAPSHOT_DIR = "db-backup"
    // Два слепка: текущий и предыдущий.
    private const val KEEP_SNAPSHOTS = 2

    /**
     * If the open or the health check fails, the damaged file is moved aside and the newest valid
     * snapshot is copied in. A note is written for takeRecovery, and the file is opened again.
     */
    private fun openChecked(app: Context, file: File): SQLiteDatabase {
        val marker = File(app.filesDir, CORRUPT_MARKER)
        try {
            val db = open(file, app)
            // Глубокая проверка — только если SQLite прежде сообщил о повреждении.
            if (healthy(db, deep = marker.exists())) {
                marker.delete()
                return db
            }
            // The handle is closed before its files are renamed away.
            db.close()
        } catch (e: Exception) {
            Log.e(TAG, "база не открывается", e)
        }
        // Файл откладывается, а не удаляется: в нём может остаться то, чего
        // нет в слепках.
        val broken = moveAside(file)
        // Snapshots that fail the header check are skipped, so an older snapshot can be used
        // instead.
        val backup = latestSnapshot(app)
        val restoredFrom = backup?.let {
            // restoredFrom is the snapshot's modification time in milliseconds. If the copy fails,
            // the target is deleted, so the reopen below creates an empty database.
            try { copyDurable(it, file); it.lastModified() }
            catch (e: Exception) { Log.e(TAG, "не удалось восстановить копию ${it.name}", e); file.delete(); null }
        }
        marker.delete()
        Log.w(TAG, "база повреждена, отложена как ${broken?.name}; восстановлено: ${backup?.name ?: "ничего"}")
        // Отметка для takeRecovery: время слепка и имя отложенного файла.
        try { File(app.filesDir, RECOVERY_NOTE).writeText("${restoredFrom ?: ""}|${broken?.name ?: ""}") } catch (_: Exception) {}
        // If no snapshot was usable, the note reads like "|syrodor.db.broken-<stamp>", and
        // CREATE_IF_NECESSARY gives an empty file for SCHEMA to fill.
        return open(file, app)
    }

    /**
     * The deep check passes only when the first row of quick_check is "ok". The shallow check's
     * COUNT always returns one row, so it mainly proves that the header and schema can be read.
     * Any exception counts as unhealthy.
     */
    private fun healthy(db: SQLiteDatabase, deep: Boolean): Boolean = try {
        if (deep) db.rawQuery("PRAGMA quick_check", null).use {
            it.moveToFirst() && it.getString(0) == "ok"
        } else {
            db.rawQuery("SELECT COUNT(*) FROM sqlite_master", null).use { it.moveToFirst() }
        }
    } catch (e: Exception) { Log.e(TAG, "проверка базы не прошла", e); false }

    /**
     * The -wal, -shm and -journal side files get the same stamped name, so the set-aside file
     * keeps its log. Any file that cannot be renamed is deleted. Null means nothing was kept.
     */
    private fun moveAside(file: File): File? {
        if (!file.exists()) return null
        val stamp = java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.US).format(java.util.Date())
        val aside = File(file.parentFile, "${file.name}.broken-$stamp")
        if (!file.renameTo(aside)) file.delete()
        for (suffix in listOf("-wal", "-shm", "-journal")) {
            val f = File(file.path + suffix)
            if (f.exists() && !f.renameTo(File(aside.path + suffix))) f.delete()
        }
        return aside.takeIf { it.exists() }
    }

    // Проверяется только заголовок: это вообще файл SQLite или нет.
    private val SQLITE_MAGIC = "SQLite format 3\u0000".toByteArray(Charsets.ISO_8859_1)

    private fun looksLikeSqlite(f: File): Boolean {
        // 512 bytes is the smallest SQLite page size, so a shorter file cannot be a whole
        // database.
        if (f.length() < 512) return false
        return try {
            f.inputStream().use { s ->
                val head = ByteArray(SQLITE_MAGIC.size)
                // A short read counts as not SQLite.
                s.read(head) == head.size && head.contentEquals(SQLITE_MAGIC)
            }
        } catch (_: Exception) { false }
    }

    /**
     * Names carry the date as yyyy-MM-dd, so sorting the names in descending order puts the newest
     * snapshot first. Files ending in ".tmp" are excluded.
     */
    private fun snapshots(app: Context): List<File> =
        (File(app.filesDir, SNAPSHOT_DIR).listFiles { f ->
            f.name.startsWith("syrodor-") && f.name.endsWith(".db")
        } ?: emptyArray()).sortedByDescending { it.name }

    private fun latestSnapshot(app: Context): File? =
        snapshots(app).firstOrNull { looksLikeSqlite(it) }

    /**
     * The data is written to a temporary file and synced before the rename, so dst never holds a
     * half-written copy. Any failure throws to the caller.
     */
    private fun copyDurable(src: File, dst: File) {
        val tmp = File(dst.path + ".tmp")
        src.inputStream().use { i -> tmp.outputStream().use { o -> i.copyTo(o); o.fd.sync() } }
        if (!tmp.renameTo(dst)) { tmp.delete(); error("не удалось переименовать ${tmp.name}") }
    }

    /**
     * Раз в день снимает слепок базы через VACUUM INTO и оставляет
     * KEEP_SNAPSHOTS самых свежих.
     */
    private fun snapshotIfDue(app: Context) {
        val dir = File(app.filesDir, SNAPSHOT_DIR)
        try {
            dir.mkdirs()
            val day = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
            val target = File(dir, "syrodor-$day.db")
            // One snapshot per local calendar day. A later launch on the same day does nothing.
            if (target.exists()) return
            // Any leftover temporary file is removed first, because VACUUM INTO refuses to write
            // to a file that already has content.
            val tmp = File(dir, "syrodor-$day.db.tmp").also { it.delete() }
            val db = getDb()
            // The path is inlined as an SQL string literal, so single quotes are doubled.
            db.execSQL("VACUUM INTO '${tmp.path.replace("'", "''")}'")
            java.io.RandomAccessFile(tmp, "rw").use { it.fd.sync() }
            // Renaming only after the sync means a snapshot that carries the final name is always
            // complete.
            if (!tmp.renameTo(target)) { tmp.delete(); return }
            // The list is sorted newest first, so drop keeps the two newest snapshots, today's
            // included, and deletes the rest.
            snapshots(app).drop(KEEP_SNAPSHOTS).forEach { it.delete() }
        } catch (e: Exception) {
            Log.w(TAG, "ежедневная копия базы не сделана", e)
            // Хвосты оборванного прогона не копятся.
            dir.listFiles { f -> f.name.endsWith(".tmp") }?.forEach { it.delete() }
        }
    }

    /** Однократно отдаёт сведения о последнем восстановлении. */
    fun takeRecovery(context: Context): Pair<Long?, String?>? {
        // Returns the snapshot time and the set-aside file name, either of which may be null. The
        // finally block deletes the note even when it cannot be parsed, so each recovery is
        // reported at most once.
        val f = File(context.applicationContext.filesDir, RECOVERY_NOTE)
        if (!f.exists()) return null
        return try {
            // limit = 2 keeps everything after the first '|' as the file name.
            val parts = f.readText().split('|', limit = 2)
            parts[0].toLongOrNull() to parts.getOrNull(1)?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) { null } finally { f.delete() }
    }

    fun getDb(): SQLiteDatabase =
        instance ?: error("Database.init() не вызван")

    class Result(val columns: Array<String>, val rows: List<Array<Any?>>)

    /**
     * Читает SELECT и отдаёт сам результат, а не курсор.
     */
    fun query(sql: String, args: List<Any?>): Result {
        // Arguments are bound in the cursor factory rather than passed as selectionArgs, so
        // numbers, nulls and blobs keep their types instead of being turned into strings.
        val factory = SQLiteDatabase.CursorFactory { _, driver, editTable, query ->
            bindAll(query, args)
            SQLiteCursor(driver, editTable, query)
        }
        return getDb().rawQueryWithFactory(factory, sql, null, "").use { c ->
            val cols = c.columnNames
            // c.count runs the query to size the list. The coercion guards the capacity against a
            // negative count.
            val rows = ArrayList<Array<Any?>>(c.count.coerceAtLeast(0))
            while (c.moveToNext()) {
                val row = arrayOfNulls<Any>(cols.size)
                for (i in cols.indices) row[i] = readValue(c, i)
                rows += row
            }
            Result(cols, rows)
        }
    }

    /**
     * changes и lastId определяются по первому слову запроса.
     */
    class Exec(val changes: Int, val lastId: Long)

    fun execute(sql: String, args: List<Any?>): Exec {
        /**
         * The statement kind is taken from its first word only. For example, "WITH x AS (...)
         * INSERT ..." falls to the else branch and reports Exec(0, 0).
         */
        val verb = sql.trimStart().take(8).uppercase()
        return getDb().compileStatement(sql).use { stmt ->
            bindAll(stmt, args)
            when {
                verb.startsWith("INSERT") || verb.startsWith("REPLACE") -> {
                    // executeInsert returns -1 when no row was inserted, for example with INSERT
                    // OR IGNORE, and that is reported as zero changes.
                    val id = stmt.executeInsert()
                    Exec(if (id >= 0) 1 else 0, id)
                }
                verb.startsWith("UPDATE") || verb.startsWith("DELETE") ->
                    Exec(stmt.executeUpdateDelete(), 0L)
                else -> { stmt.execute(); Exec(0, 0L) }
            }
        }
    }

    /**
     * Одна транзакция на весь набор.
     */
    fun batch(statements: List<Pair<String, List<Any?>>>): List<Exec> {
        val out = ArrayList<Exec>(statements.size)
        // If any statement throws, setTransactionSuccessful is skipped, endTransaction rolls back
        // the whole set, and the exception propagates without a partial result list.
        getDb().beginTransactionNonExclusive()
        try {
            for ((sql, args) in statements) out += execute(sql, args)
            getDb().setTransactionSuccessful()
        } finally {
            getDb().endTransaction()
        }
        return out
    }

    private fun bindAll(p: SQLiteProgram, args: List<Any?>) {
        // SQLite parameter indices start at 1, so list element 0 binds to ?1.
        args.forEachIndexed { i, v ->
            val idx = i + 1
            when (v) {
                null -> p.bindNull(idx)
                is Int -> p.bindLong(idx, v.toLong())
                is Long -> p.bindLong(idx, v)
                is Boolean -> p.bindLong(idx, if (v) 1L else 0L)
                is Double -> if (v % 1.0 == 0.0 && kotlin.math.abs(v) < 9E15)
                    p.bindLong(idx, v.toLong()) else p.bindDouble(idx, v)
                is Float -> p.bindDouble(idx, v.toDouble())
                is Number -> p.bindDouble(idx, v.toDouble())
                is ByteArray -> p.bindBlob(idx, v)
                else -> p.bindString(idx, v.toString())
            }
        }
    }

    /**
     * Values are mapped to Long, Double, String or null. A BLOB becomes a single-line Base64
     * string, so results hold no raw bytes.
     */
    private fun readValue(c: Cursor, i: Int): Any? = when (c.getType(i)) {
        Cursor.FIELD_TYPE_NULL -> null
        Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
        Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
        // BLOB отдаётся строкой Base64.
        Cursor.FIELD_TYPE_BLOB -> Base64.encodeToString(c.getBlob(i), Base64.NO_WRAP)
        else -> c.getString(i)
    }

    /**
     * Any query error is reported as false rather than thrown, including the error when init has
     * not run.
     */
    fun hasTable(name: String): Boolean = try {
        query("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", listOf(name))
            .rows.isNotEmpty()
    } catch (_: Exception) { false }
}
