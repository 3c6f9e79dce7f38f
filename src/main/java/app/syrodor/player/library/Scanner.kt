package app.syrodor.player.library

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import app.syrodor.player.db.Database
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.security.MessageDigest

/**
 * Indexes MediaStore audio into the tracks table, keyed by a SHA-1 over the audio data.
 *
 * Steps:
 *  1. list MediaStore
 *  2. for any file whose (size, mtime) changed (or a full scan): read tags and cover, hash audio
 *  3. record key renames, flag unseen tracks as missing and clear the flag on seen ones, list damaged files
 *
 * Each file is read inside a try/catch, so a single unreadable track never breaks the scan.
 */
class Scanner(private val ctx: Context) {
    // Relative path whose files are listed regardless of their duration.
    private val DOWNLOADS = "Music/Amber/"

    class Options(val full: Boolean, val minDurationMs: Long, val exclude: List<String>)
    class Result(
        val total: Int,
        val added: Int,
        val updated: Int,
        val unchanged: Int,
        val missing: Int,
        val tookMs: Long,
        val damaged: List<Damaged>
    )

    class Damaged(val key: String, val uri: String, val path: String, val name: String)

    private val collection: Uri = MediaStore.Audio.Media.getContentUri("external")

    fun run(opts: Options, progress: (phase: String, current: Int, total: Int) -> Unit): Result {
        val t0 = SystemClock.elapsedRealtime()
        Covers.clearCache()

        // Phase 1: list.
        val rows = listMediaStore(opts)
        progress("list", 0, rows.size)

        // Phase 2: per-file where needed.
        val existing = HashMap<Long, Existing>() // keyed by media_id
        val knownKeys = HashSet<String>()
        Database.query("SELECT key, media_id, mtime, size FROM tracks", emptyList()).rows.forEach { r ->
            knownKeys.add(r[0] as String)
            val mediaId = r[1] as? Long
            if (mediaId != null) {
                existing[mediaId] = Existing(r[0] as String, (r[2] as? Long) ?: 0L, (r[3] as? Long) ?: 0L)
            }
        }

        val seen = LinkedHashSet<String>()
        val damaged = ArrayList<Damaged>()
        val renamed = HashMap<String, String>() // old key → new key, for KeyAliases
        var added = 0
        var updated = 0
        var unchanged = 0
        val pending = ArrayList<Pair<String, List<Any?>>>()
        val now = System.currentTimeMillis()

        for ((i, r) in rows.withIndex()) {
            val prev = existing[r.id]
            if (!opts.full && prev != null && prev.mtime == r.mtime && prev.size == r.size) {
                // skip-known: known track, unchanged metadata — keep key as-is
                seen.add(prev.key)
                unchanged++
            } else {
                // One unreadable/unparseable file must not abort the scan.
                val parsed =
                    try {
                        read(r, damaged, renamed)
                    } catch (_: Throwable) {
                        null
                    }
                if (parsed != null && seen.add(parsed.key)) {
                    if (knownKeys.contains(parsed.key)) {
                        updated++
                    } else {
                        added++
                    }
                    pending.add(upsert(r, parsed, now))
                    if (pending.size >= 100) {
                        Database.batch(pending)
                        pending.clear()
                    }
                }
            }
            if (i % 20 == 0) progress("tags", i, rows.size)
        }
        if (pending.isNotEmpty()) Database.batch(pending)

        // Phase 2b: record key renames. Only keys that were actually in the DB matter.
        for ((old, new) in renamed) if (knownKeys.contains(old)) KeyAliases.add(old, new)
        KeyAliases.fixup()

        // Phase 3: reconcile — put seen keys in a temp table, flag the rest as missing, resurrect seen ones.
        val stmts = ArrayList<Pair<String, List<Any?>>>()
        stmts.add("CREATE TEMP TABLE IF NOT EXISTS seen_keys (key TEXT PRIMARY KEY)" to emptyList())
        stmts.add("DELETE FROM seen_keys" to emptyList())
        for (k in seen) stmts.add("INSERT OR IGNORE INTO seen_keys (key) VALUES (?)" to listOf(k))
        // flag tracks not seen in this scan as missing since now
        stmts.add(
            "UPDATE tracks SET missing_since = ? WHERE missing_since IS NULL AND key NOT IN (SELECT key FROM seen_keys)" to
                listOf(now)
        )
        stmts.add("UPDATE tracks SET missing_since = NULL WHERE missing_since IS NOT NULL AND key IN (SELECT key FROM seen_keys)" to emptyList())
        stmts.add("DROP TABLE seen_keys" to emptyList())
        val batch = Database.batch(stmts)
        // Changed rows of the statement that flags newly missing tracks.
        val missing = batch[batch.size - 3].changes

        // Phase 4: look for MP4 content behind an ID3 header among short or undurationed files.
        findDamagedShort(opts, damaged)

        progress("finish", rows.size, rows.size)
        return Result(
            seen.size,
            added,
            updated,
            unchanged,
            missing,
            SystemClock.elapsedRealtime() - t0,
            damaged.distinctBy { it.uri }
        )
    }

    // ── listing ─────────────────────────────────────────────────────────────────

    private class Row(
        val id: Long,
        val path: String,
        val folder: String,
        val name: String,
        val size: Long,
        val mtime: Long,
        val addedAt: Long,
        val durationMs: Long,
        val title: String?,
        val artist: String?,
        val album: String?,
        val albumArtist: String?,
        val genre: String?,
        val year: Int?,
        val track: Int?,
        val mime: String?,
        val bitrate: Int?
    )

    private fun listMediaStore(opts: Options): List<Row> {
        val cols = arrayOf(
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.RELATIVE_PATH, MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ARTIST,
            MediaStore.Audio.Media.GENRE, MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.BITRATE
        )
        // Duration ≥ minDurationMs drops short clips; files under DOWNLOADS are listed whatever
        // their duration.
        val where =
            "${MediaStore.Audio.Media.IS_MUSIC} != 0 AND (${MediaStore.Audio.Media.DURATION} >= ? OR ${MediaStore.Audio.Media.RELATIVE_PATH} = ?)"
        val out = ArrayList<Row>()
        ctx.contentResolver.query(
            collection, cols, where, arrayOf(opts.minDurationMs.toString(), DOWNLOADS),
            null
        )?.use { c ->
            val exclude = opts.exclude.map { it.lowercase().trimStart('/') }
            while (c.moveToNext()) {
                val folder = c.stringAt(2) ?: ""
                // exclude-dir filter by relative path prefix
                val lowerFolder = folder.lowercase()
                if (exclude.any { it.isNotEmpty() && lowerFolder.startsWith(it) }) continue
                out.add(
                    Row(
                        id = c.getLong(0),
                        path = c.stringAt(1) ?: "",
                        folder = folder,
                        name = c.stringAt(3) ?: "",
                        size = c.getLong(4),
                        mtime = c.getLong(5),
                        addedAt = c.getLong(6) * 1000, // DATE_ADDED is seconds
                        durationMs = c.getLong(7),
                        title = c.stringAt(8),
                        artist = c.stringAt(9),
                        album = c.stringAt(10),
                        albumArtist = c.stringAt(11),
                        genre = c.stringAt(12),
                        year = c.intAt(13)?.takeIf { y -> y > 0 },
                        // MediaStore TRACK encodes disc here too: "disc * 1000 + track".
                        track = c.intAt(14)?.let { t -> if (t >= 1000) t % 1000 else t }
                            ?.takeIf { t -> t > 0 },
                        mime = c.stringAt(15),
                        bitrate = c.intAt(16)
                    )
                )
            }
        }
        return out
    }

    private fun Cursor.stringAt(i: Int): String? = if (isNull(i)) null else getString(i)
    private fun Cursor.intAt(i: Int): Int? = if (isNull(i)) null else getInt(i)

    // ── per-file read ───────────────────────────────────────────────────────────

    private class Parsed(
        val key: String,
        val title: String?,
        val artist: String?,
        val album: String?,
        val albumArtist: String?,
        val genre: String?,
        val year: Int?,
        val trackNo: Int?,
        val discNo: Int?,
        val sampleRate: Int?,
        val bitrate: Int?,
        val art: Covers.Saved?,
        val hasLyrics: Boolean,
        val rgTrack: Double?,
        val rgAlbum: Double?,
        val popm: Int?
    )

    /** Positional reads into [buf] until it is full or the channel returns no more bytes;
     *  `FileChannel.read` may return short. */
    private fun readFully(ch: FileChannel, buf: ByteBuffer, pos: Long) {
        var at = pos
        while (buf.hasRemaining()) {
            val n = ch.read(buf, at)
            if (n <= 0) break
            at += n
        }
    }

    /** Read and classify the first bytes of [ch], and past an ID3v2 tag if there is one. */
    private fun sniff(ch: FileChannel, size: Long): Pair<AudioKind, Int> {
        val head = ByteBuffer.allocate(minOf(16, size).toInt())
        readFully(ch, head, 0)
        val tagLen = Id3Reader.tagSize(head.array())
        val tail = if (tagLen in 1 until size) {
            ByteBuffer.allocate(minOf(16, size - tagLen).toInt()).also {
                readFully(ch, it, tagLen.toLong())
            }.array()
        } else null
        return AudioFormat.sniff(head.array(), tail) to tagLen
    }

    /** SHA-1 over the audio length and its first 64 KiB, cut to 20 characters. */
    private fun keyOf(ch: FileChannel, size: Long, tagLen: Int): String {
        val start = if (tagLen in 1 until size) tagLen.toLong() else 0L
        val audio = ByteBuffer.allocate(minOf(64 * 1024L, size - start).toInt().coerceAtLeast(0))
        readFully(ch, audio, start)
        val buf = ByteBuffer.allocate(8).putLong(size - start).array()
        val md = MessageDigest.getInstance("SHA-1")
        md.update(buf)
        md.update(audio.array(), 0, audio.position())
        return md.digest().joinToString("") { "%02x".format(it) }.take(20)
    }

    /**
     * Opens every file over 64 KiB that MediaStore gives no or a short duration for, and reports
     * those whose content is MP4 behind an ID3 header. Files that cannot be opened or read are skipped.
     */
    private fun findDamagedShort(opts: Options, out: MutableList<Damaged>) {
        ctx.contentResolver.query(
            collection,
            arrayOf(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE
            ),
            "(${MediaStore.Audio.Media.DURATION} IS NULL OR ${MediaStore.Audio.Media.DURATION} < ?) AND ${MediaStore.Audio.Media.SIZE} > 65536",
            arrayOf(opts.minDurationMs.toString()), null
        )?.use { c ->
            while (c.moveToNext()) {
                val uri = ContentUris.withAppendedId(collection, c.getLong(0))
                try {
                    val pfd = ctx.contentResolver.openFileDescriptor(uri, "r") ?: continue
                    pfd.use {
                        FileInputStream(it.fileDescriptor).channel.use { ch ->
                            val size = ch.size()
                            val (kind, tagLen) = sniff(ch, size)
                            if (kind == AudioKind.ID3_MP4) {
                                out.add(Damaged(keyOf(ch, size, tagLen), uri.toString(),
                                    c.getString(1) ?: "", c.getString(2) ?: ""))
                            }
                        }
                    }
                } catch (_: Exception) {
                }
            }
        }
    }

    private fun read(
        r: Row,
        damaged: MutableList<Damaged>,
        renamed: MutableMap<String, String>
    ): Parsed? {
        val uri = ContentUris.withAppendedId(collection, r.id)
        val pfd = ctx.contentResolver.openFileDescriptor(uri, "r") ?: return null
        return pfd.use {
            FileInputStream(it.fileDescriptor).channel.use { ch ->
                val size = ch.size()
                val (kind, tagLen) = sniff(ch, size)
                if (kind == AudioKind.ID3_MP4) {
                    // MP4 content behind an ID3 header: reported as damaged, not indexed.
                    val key = keyOf(ch, size, tagLen)
                    damaged.add(Damaged(key, uri.toString(), r.path, r.name))
                    return@use null
                }
                val isMp3 = kind == AudioKind.MPEG
                // ID3v2
                var tags: Id3Tags? = null
                if (tagLen > 0) {
                    val head = ByteBuffer.allocate(
                        minOf(tagLen.toLong(), minOf(8 * 1024 * 1024L, size)).toInt()
                    )
                    readFully(ch, head, 0)
                    tags = Id3Reader.parseV2(head.array())
                }
                // ID3v1 trailer if needed (only plain MPEG)
                if (isMp3 && size > 128) {
                    val trailer = ByteBuffer.allocate(128)
                    readFully(ch, trailer, size - 128)
                    val v1 = Id3Reader.parseV1(trailer.array())
                    if (v1 != null) {
                        if (tags == null) tags = Id3Tags()
                        tags.mergeMissing(v1)
                    }
                }
                // Content hash + first audio frame (for sample rate)
                val audioStart = if (tagLen in 1 until size) tagLen.toLong() else 0L
                val audio = ByteBuffer.allocate(
                    minOf(64 * 1024L, size - audioStart).toInt().coerceAtLeast(0)
                )
                readFully(ch, audio, audioStart)
                val key = TrackKey.sha(size - audioStart, audio.array(), audio.position())
                // MP4 files may yield a key of their own; a differing one is recorded as a rename.
                val newKey = if (kind == AudioKind.MP4) TrackKey.mp4(ch) ?: key else key
                if (newKey != key) renamed[key] = newKey

                val frame = if (isMp3) Mp3Frame.find(audio.array(), audio.position()) else null

                var art = tags?.picture?.let { Covers.save(ctx, it) }
                // Non-MPEG files without an ID3 picture: ask MediaMetadataRetriever for embedded art.
                if (art == null && !isMp3) {
                    art = embeddedPicture(uri)?.let { Covers.save(ctx, it) }
                }
                if (isMp3) {
                    Parsed(
                        key = newKey,
                        title = tags?.title,
                        artist = tags?.artist,
                        album = tags?.album,
                        albumArtist = tags?.albumArtist,
                        genre = tags?.genre,
                        year = tags?.year ?: r.year,
                        trackNo = tags?.trackNo,
                        discNo = tags?.discNo,
                        sampleRate = frame?.sampleRate,
                        // MediaStore's bitrate when positive, else the first frame's.
                        bitrate = r.bitrate?.takeIf { b -> b > 0 } ?: frame?.bitrate,
                        art = art,
                        hasLyrics = tags?.hasLyrics == true,
                        rgTrack = tags?.rgTrackDb,
                        rgAlbum = tags?.rgAlbumDb,
                        popm = tags?.popm
                    )
                } else {
                    // Other formats use MediaStore's tags, dropping a title equal to the file name,
                    // an "<unknown>" artist and an album equal to the folder name.
                    val baseName = r.name.substringBeforeLast('.')
                    Parsed(
                        key = newKey,
                        title = TextFix.fixString(r.title)?.takeIf { t -> t != baseName },
                        artist = TextFix.fixString(r.artist)?.takeIf { a -> a != "<unknown>" },
                        album = TextFix.fixString(r.album)?.takeIf { a ->
                            a != r.folder.trimEnd('/').substringAfterLast('/')
                        },
                        albumArtist = TextFix.fixString(r.albumArtist),
                        genre = TextFix.fixString(r.genre),
                        year = r.year,
                        trackNo = r.track,
                        discNo = null,
                        sampleRate = null,
                        bitrate = r.bitrate,
                        art = art,
                        hasLyrics = false,
                        rgTrack = null,
                        rgAlbum = null,
                        popm = null
                    )
                }
            }
        }
    }

    private fun embeddedPicture(uri: Uri): ByteArray? {
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(ctx, uri)
            mmr.embeddedPicture
        } catch (_: Throwable) {
            null
        } finally {
            mmr.release()
        }
    }

    private fun upsert(r: Row, p: Parsed, now: Long): Pair<String, List<Any?>> =
        "INSERT INTO tracks (key, media_id, uri, path, folder, file_name, size, mtime, title, artist, album,\n" +
            "  album_artist, genre, year, track_no, disc_no, duration_ms, bitrate, sample_rate, mime, art, color1, color2,\n" +
            "  has_lyrics, rg_track_db, rg_album_db, popm, added_at, updated_at, missing_since)\n" +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NULL)\n" +
            "ON CONFLICT(key) DO UPDATE SET\n" +
            "  media_id = excluded.media_id, uri = excluded.uri, path = excluded.path, folder = excluded.folder,\n" +
            "  file_name = excluded.file_name, size = excluded.size, mtime = excluded.mtime, title = excluded.title,\n" +
            "  artist = excluded.artist, album = excluded.album, album_artist = excluded.album_artist,\n" +
            "  genre = excluded.genre, year = excluded.year, track_no = excluded.track_no, disc_no = excluded.disc_no,\n" +
            "  duration_ms = excluded.duration_ms, bitrate = excluded.bitrate, sample_rate = excluded.sample_rate,\n" +
            "  mime = excluded.mime, art = COALESCE(excluded.art, tracks.art),\n" +
            "  color1 = COALESCE(excluded.color1, tracks.color1), color2 = COALESCE(excluded.color2, tracks.color2),\n" +
            "  has_lyrics = excluded.has_lyrics, rg_track_db = excluded.rg_track_db, rg_album_db = excluded.rg_album_db,\n" +
            "  popm = excluded.popm, updated_at = excluded.updated_at, missing_since = NULL" to
            listOf(
                p.key, r.id, ContentUris.withAppendedId(
                    collection,
                    r.id
                ).toString(), r.path, r.folder, r.name,
                r.size, r.mtime,
                p.title, p.artist, p.album, p.albumArtist, p.genre, p.year, p.trackNo,
                p.discNo, r.durationMs, p.bitrate, p.sampleRate, r.mime,
                p.art?.hash, p.art?.color1, p.art?.color2, if (p.hasLyrics) 1 else 0,
                p.rgTrack, p.rgAlbum, p.popm,
                if (r.addedAt > 0) r.addedAt else now, now
            )

    private class Existing(val key: String, val mtime: Long, val size: Long)
}
