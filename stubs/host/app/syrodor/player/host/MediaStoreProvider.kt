// Stands in for Android's MediaStore provider (authority "media"), which Robolectric lacks: the audio
// files under a folder (by default the external storage root), indexed into an SQLite table with the
// MediaStore columns, read from each file as MediaStore does (size, dates, duration, bitrate, MP4 tags;
// the title defaults to the file's name); files opened by their content URI; insert / update / delete
// as when a file is published; the write and delete requests of MediaStore.createWriteRequest /
// createDeleteRequest, answered with a PendingIntent that carries the files (see MediaConfirm).
package app.syrodor.player.host

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Robolectric

class MediaStoreProvider : ContentProvider() {
    var root: File = Environment.getExternalStorageDirectory()
    private val db by lazy { SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, relative_path TEXT," +
            " _display_name TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER, duration INTEGER," +
            " title TEXT, artist TEXT, album TEXT, album_artist TEXT, genre TEXT, year INTEGER, track INTEGER," +
            " mime_type TEXT, bitrate INTEGER, is_music INTEGER DEFAULT 1, is_pending INTEGER DEFAULT 0)")
    } }

    override fun onCreate() = true

    /** Brings the table in line with the folder: new and changed files read, gone ones dropped. */
    @Synchronized private fun sync() {
        db.query("audio", arrayOf("_data"), null, null, null, null, null).use { c ->
            while (c.moveToNext()) if (!File(c.getString(0)).exists()) db.delete("audio", "_data = ?", arrayOf(c.getString(0)))
        }
        for (f in root.walk().filter { it.isFile && it.extension.lowercase() in MIME }.sortedBy { it.path }) {
            val known = db.query("audio", arrayOf("_size", "date_modified", "is_pending"), "_data = ?", arrayOf(f.path),
                null, null, null).use { c -> if (c.moveToFirst()) Triple(c.getLong(0), c.getLong(1), c.getInt(2)) else null }
            if (known != null && (known.third == 1 || known.first == f.length() && known.second == f.lastModified() / 1000)) continue
            val v = read(f)
            if (known != null) db.update("audio", v, "_data = ?", arrayOf(f.path))
            else db.insert("audio", null, v.apply { put("date_added", System.currentTimeMillis() / 1000) })
        }
    }

    private fun read(f: File) = ContentValues().apply {
        val b = f.readBytes()
        put("_data", f.path); put("_display_name", f.name); put("_size", b.size)
        put("relative_path", f.parentFile!!.relativeTo(root).path + "/")
        put("date_modified", f.lastModified() / 1000); put("mime_type", MIME[f.extension.lowercase()])
        put("title", f.nameWithoutExtension)
        fun at(p: Int, n: Int) = if (p + n <= b.size) String(b, p, n, Charsets.ISO_8859_1) else ""
        fun be(p: Int, n: Int) = (0 until n).fold(0L) { a, i -> a shl 8 or (b[p + i].toLong() and 0xFF) }
        fun le(p: Int) = (3 downTo 0).fold(0L) { a, i -> a shl 8 or (b[p + i].toLong() and 0xFF) }
        var ms = 0L
        var audio = 0L
        // ISO BMFF: mvhd's timescale and duration, mdat's size, the ilst items' data.
        fun boxes(from: Int, to: Int) {
            var p = from
            while (p + 8 <= to) {
                val size = be(p, 4).toInt(); val type = at(p + 4, 4)
                if (size < 8 || p + size > to) return
                when (type) {
                    "moov", "udta", "ilst" -> boxes(p + 8, p + size)
                    "meta" -> boxes(p + 12, p + size)
                    "mvhd" -> ms = be(p + 24, 4) * 1000 / be(p + 20, 4)
                    "mdat" -> audio = size - 8L
                    "trkn" -> put("track", be(p + 26, 2))
                    else -> ILST[type]?.let { put(it, at(p + 24, size - 24)) }
                }
                p += size
            }
        }
        val tag = if (at(0, 3) == "ID3") 10 + (6..9).fold(0) { a, i -> a shl 7 or (b[i].toInt() and 0x7F) } else 0
        when {
            at(0, 4) == "RIFF" -> {
                var p = 12
                while (p + 8 <= b.size) {
                    if (at(p, 4) == "fmt ") ms = le(p + 16)
                    if (at(p, 4) == "data") audio = le(p + 4)
                    p += 8 + le(p + 4).toInt()
                }
                ms = if (ms > 0) audio * 1000 / ms else 0
            }
            at(4, 4) == "ftyp" -> boxes(0, b.size)
            // MPEG-1 Layer III after the ID3v2 tag: bitrate from the first frame, up to an ID3v1 trailer.
            b.size > tag + 3 && b[tag] == 0xFF.toByte() && b[tag + 1].toInt() and 0xFE == 0xFA -> {
                audio = b.size - tag - if (at(b.size - 128, 3) == "TAG") 128L else 0L
                put("bitrate", MP3_KBPS[b[tag + 2].toInt() shr 4 and 15] * 1000)
                ms = audio * 8000 / getAsInteger("bitrate")
            }
        }
        if (ms > 0) { put("duration", ms); if (!containsKey("bitrate")) put("bitrate", audio * 8000 / ms) }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        sync()
        val id = uri.lastPathSegment?.toLongOrNull() ?: return db.query("audio", projection, selection, args, null, null, sort)
        val where = listOfNotNull(selection?.let { "($it)" }, "_id = ?").joinToString(" AND ")
        return db.query("audio", projection, where, (args ?: emptyArray()) + id.toString(), null, null, sort)
    }

    private fun fileOf(uri: Uri): File? = db.query("audio", arrayOf("_data"), "_id = ?", arrayOf(ContentUris.parseId(uri).toString()),
        null, null, null).use { if (it.moveToFirst()) File(it.getString(0)) else null }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri) ?: throw java.io.FileNotFoundException("$uri"), ParcelFileDescriptor.parseMode(mode))

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val f = File(root, values!!.getAsString("relative_path") + "/" + values.getAsString("_display_name"))
        f.parentFile!!.mkdirs(); f.writeBytes(ByteArray(0))
        values.put("_data", f.path); values.put("date_added", System.currentTimeMillis() / 1000)
        return ContentUris.withAppendedId(uri, db.insert("audio", null, values))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        db.update("audio", values, "_id = ?", arrayOf(ContentUris.parseId(uri).toString()))

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        fileOf(uri)?.delete() ?: return 0
        return db.delete("audio", "_id = ?", arrayOf(ContentUris.parseId(uri).toString()))
    }

    private val requests = AtomicInteger()

    /** create_write_request / create_delete_request: the confirmation to show, with the files in its clip;
     *  each request has a code of its own, so that its PendingIntent carries its own files. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle = Bundle().apply {
        val intent = Intent(method).apply { clipData = extras!!.getParcelable(MediaStore.EXTRA_CLIP_DATA, ClipData::class.java) }
        putParcelable(MediaStore.EXTRA_RESULT, PendingIntent.getActivity(context, requests.incrementAndGet(), intent, PendingIntent.FLAG_IMMUTABLE))
    }

    override fun getType(uri: Uri): String? = null

    companion object {
        private val MIME = mapOf("mp3" to "audio/mpeg", "m4a" to "audio/mp4", "wav" to "audio/x-wav", "ogg" to "audio/ogg")
        private val ILST = mapOf("©nam" to "title", "©ART" to "artist", "©alb" to "album", "aART" to "album_artist",
            "©gen" to "genre", "©day" to "year")
        private val MP3_KBPS = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0)

        /** Registers a new provider for authority "media" in this test's application. */
        fun install(): MediaStoreProvider = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    }
}
