package app.syrodor.player.library

import android.content.Context
import android.net.Uri
import app.syrodor.player.core.Lang
import java.io.File
import kotlin.math.min

/**
 * Writes tag edits into the song files themselves and keeps backups of the
 * bytes each write replaced.
 *
 * Each write is checked before it happens, read back after it, and on any
 * failure the original bytes are put back.
 */
object TagFiles {
    /**
     * Created on every call, so the first backup, listing or restore never fails for want of the
     * folder.
     */
    private fun dir(ctx: Context): File = File(ctx.filesDir, "tag-backups").also { it.mkdirs() }

    private fun label(kind: AudioKind): String = when (kind) {
        AudioKind.FLAC -> "FLAC"
        AudioKind.OGG -> "OGG"
        AudioKind.WAV -> "WAV"
        else -> Lang.t("неизвестный", "unknown")
    }

    private fun read(ctx: Context, uri: Uri): ByteArray =
        ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error(Lang.t("Не удалось прочитать файл", "Couldn't read the file"))

    private fun writeRaw(ctx: Context, uri: Uri, bytes: ByteArray) {
        // "wt" truncates, so a shorter output leaves no tail of the old bytes behind it.
        ctx.contentResolver.openOutputStream(uri, "wt")?.use { it.write(bytes) }
            ?: error(Lang.t("Не удалось открыть файл для записи", "Couldn't open the file for writing"))
    }

    /**
     * Writes [out] in place of [original], then reads it back and compares
     * byte for byte. Any failure writes [original] back and throws.
     */
    private fun commit(ctx: Context, uri: Uri, original: ByteArray, out: ByteArray) {
        try {
            writeRaw(ctx, uri, out)
            // The read-back catches a provider that accepts the write but stores something else.
            if (!read(ctx, uri).contentEquals(out))
                error(Lang.t("файл на диске не совпал с записанным", "the file on disk didn't match what was written"))
        } catch (e: Exception) {
            // Puts the original bytes back. If that also fails, the error says so, with both causes.
            try {
                writeRaw(ctx, uri, original)
            } catch (r: Exception) {
                error("Запись не удалась (${e.message}), вернуть файл не удалось (${r.message})")
            }
            error(
                "Запись не удалась (${e.message}), файл возвращён как был",
            )
        }
    }

    /**
     * Offset where audio starts. Only the 10-byte header is passed in, and the result is clamped
     * to the file size so the ranges taken from it stay in bounds.
     */
    private fun audioAfterTag(b: ByteArray): Int =
        Id3Reader.tagSize(b.copyOfRange(0, min(10, b.size))).coerceIn(0, b.size)

    /** Takes each field from [edit] where it is set, and from [old] otherwise. */
    private fun merge(old: Id3Writer.Edit, edit: Id3Writer.Edit) = Id3Writer.Edit(
        title = edit.title ?: old.title,
        artist = edit.artist ?: old.artist,
        album = edit.album ?: old.album,
        genre = edit.genre ?: old.genre,
        year = edit.year ?: old.year,
        trackNo = edit.trackNo ?: old.trackNo,
    )

    class Result(
        val ok: Boolean,
        val reason: String? = null,
        val size: Long = 0L,
        /** The key the file answers to after the write, when it was recomputed. */
        val newKey: String? = null,
    )

    /**
     * Writes the edit into the song's own file. For MP3 the audio after the
     * tag must be unchanged in length and in its first 64 KB; MP4 output must
     * sniff as MP4 and pass [Mp4Tagger.verify]. Formats without a writer are
     * reported and left alone.
     */
    fun apply(ctx: Context, uri: Uri, key: String, edit: Id3Writer.Edit): Result {
        val original = read(ctx, uri)
        val kind = AudioFormat.sniff(original)
        val out = when (kind) {
            AudioKind.MPEG -> Id3Writer.rewrite(original, edit)
            AudioKind.MP4 -> Mp4Tagger.write(original, edit)
            // Fields left null in the edit keep the values from the ID3 tag being stripped, so
            // they move into the MP4 tags.
            AudioKind.ID3_MP4 -> Mp4Tagger.unwrapId3(original)
                ?.let { (mp4, old) -> Mp4Tagger.write(mp4, merge(old, edit)) }
                ?: error(Lang.t("Не удалось разобрать файл", "Couldn't parse the file"))
            else -> return Result(
                false,
                Lang.t(
                    "Формат ${label(kind)}: в файл не пишем, правка сохранена в приложении",
                    "${label(kind)} format: not written to the file, the edit is saved in the app",
                ),
            )
        }
        val good = when (kind) {
            AudioKind.MPEG -> {
                // Example: a 1,000-byte tag on a 5,001,000-byte file leaves 5,000,000 bytes of
                // audio. The output must have exactly as much audio after its own tag, and the
                // same first 65,536 bytes of it.
                val a = audioAfterTag(original); val b = audioAfterTag(out)
                AudioFormat.sniff(out) == AudioKind.MPEG &&
                    out.size - b == original.size - a &&
                    out.copyOfRange(b, min(out.size, b + 65536))
                        .contentEquals(original.copyOfRange(a, min(original.size, 65536 + a)))
            }
            else -> AudioFormat.sniff(out) == AudioKind.MP4 && Mp4Tagger.verify(out)
        }
        // Checks run before the backup and the write, so a rejected edit touches neither the file
        // nor the backups.
        if (!good) return Result(false, Lang.t("Проверка не прошла, файл не тронут", "Verification failed, the file was left untouched"))
        // The backup goes first, so a copy survives even when both the write and its rollback
        // fail. A later write under the same key replaces this copy.
        backup(ctx, key, original)
        commit(ctx, uri, original, out)
        // MP4 output gets its key recomputed from the written bytes.
        return Result(true, size = out.size.toLong(), newKey = if (kind == AudioKind.MPEG) null else TrackKey.mp4(out))
    }

    /**
     * Turns an ID3-wrapped MP4 back into a plain MP4, carrying the ID3 tag
     * over when it can be written; the result must pass the same checks as
     * a write.
     */
    fun repair(ctx: Context, uri: Uri, key: String): Result {
        val original = read(ctx, uri)
        val (mp4, edit) = Mp4Tagger.unwrapId3(original)
            ?: return Result(false, Lang.t("Файл не повреждён", "The file isn't damaged"))
        // If the tag can't be written, the bare MP4 is kept and the tag is dropped.
        val out = try {
            Mp4Tagger.write(mp4, edit)
        } catch (e: Exception) {
            mp4
        }
        if (AudioFormat.sniff(out) != AudioKind.MP4 || !Mp4Tagger.verify(out))
            return Result(false, Lang.t("После починки файл не прошёл проверку", "After repair the file failed verification"))
        backup(ctx, key, original)
        commit(ctx, uri, original, out)
        return Result(true, size = out.size.toLong(), newKey = TrackKey.mp4(out))
    }

    fun hasBackup(ctx: Context, key: String) = File(dir(ctx), "$key.bin").exists()

    /** Keys of every backup kept. */
    fun backups(ctx: Context): List<String> =
        dir(ctx).listFiles()?.filter { it.name.endsWith(".bin") }?.map { it.name.removeSuffix(".bin") }
            .orEmpty()

    fun restore(ctx: Context, uri: Uri, key: String): Result {
        val f = File(dir(ctx), "$key.bin")
        if (!f.exists()) return Result(false, Lang.t("Копии нет", "No copy"))
        val bytes = f.readBytes()
        // The current bytes serve as the rollback. commit throws on failure, so the copy is
        // deleted only after a good restore.
        commit(ctx, uri, read(ctx, uri), bytes)
        f.delete()
        return Result(true, size = bytes.size.toLong())
    }

    private const val KEEP_BYTES = 250L * 1024 * 1024

    private const val KEEP = 20

    private fun backup(ctx: Context, key: String, bytes: ByteArray) {
        val d = dir(ctx)
        File(d, "$key.bin").writeBytes(bytes)
        // Newest first: only [KEEP] copies are kept, and fewer once their
        // total size passes [KEEP_BYTES].
        var total = 0L
        d.listFiles()?.filter { it.name.endsWith(".bin") }
            ?.sortedByDescending { it.lastModified() }
            ?.forEachIndexed { i, f ->
                total += f.length()
                // The copy just written is newest, so it is counted first. Once the running total
                // passes 262,144,000 bytes, that copy and every older one are deleted, even a
                // single oversized new copy.
                if (i >= KEEP || total > KEEP_BYTES) f.delete()
            }
    }
}
