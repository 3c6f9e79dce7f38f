/*
 * Rebuilds an MP3's ID3 tag as version 2.3 and returns the new file bytes. rewrite reads the old
 * v2.3/v2.4 frames through readFrames, writes the edited text frames and any new picture first,
 * then copies the remaining old frames after toV23 adjusts their encoding. It then adds padding
 * and a fresh header, and appends the bytes after the old tag unchanged. syncsafe, be32 and unsync
 * decode sizes and unsynchronised bytes while reading.
 */
package app.syrodor.player.library

import java.io.ByteArrayOutputStream
import kotlin.math.min

// Minimal ID3v2.3 tag writer/rewriter using only Android's built-in Java classes.
object Id3Writer {
    /**
     * Holds a frame id and its payload, without the 10-byte frame header.
     */
    private class Frame(val id: String, val data: ByteArray)

    /**
     * A null field keeps the old frame. A blank string removes it, because rewrite skips the old
     * frame and then skips writing the blank value. A null picture keeps the old APIC.
     */
    class Edit(
        val title: String?,
        val artist: String?,
        val album: String?,
        val genre: String?,
        val year: Int?,
        val trackNo: Int?,
        val picture: ByteArray? = null,
    )

    /**
     * Checks only the first three bytes. rewrite labels every other picture as JPEG.
     */
    fun isPng(pic: ByteArray): Boolean =
        pic.size > 4 && pic[0] == 0x89.toByte() && pic[1] == 0x50.toByte() &&
            pic[2] == 0x4E.toByte() // "PNG"

    /**
     * Each of the four bytes contributes 7 bits and its top bit is dropped. For example, 00 00 02
     * 01 gives 2*128+1 = 257.
     */
    private fun syncsafe(b: ByteArray, off: Int): Int =
        ((b[off].toInt() and 0x7F) shl 21) or ((b[off + 1].toInt() and 0x7F) shl 14) or
            ((b[off + 2].toInt() and 0x7F) shl 7) or (b[off + 3].toInt() and 0x7F)

    private fun be32(b: ByteArray, off: Int): Int =
        ((b[off].toInt() and 0xFF) shl 24) or ((b[off + 1].toInt() and 0xFF) shl 16) or
            ((b[off + 2].toInt() and 0xFF) shl 8) or (b[off + 3].toInt() and 0xFF)

    private fun unsync(b: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(b.size)
        var i = 0
        // Drops a zero byte that follows 0xFF. For example, FF 00 E0 becomes FF E0.
        while (i < b.size) { out.write(b[i].toInt() and 0xFF); if (b[i] == 0xFF.toByte() && i + 1 < b.size && b[i + 1] == 0.toByte()) i++; i++ }
        return out.toByteArray()
    }

    // Reads v2.3/v2.4 frames, undoing unsynchronisation and skipping compressed or encrypted ones.
    private fun readFrames(file: ByteArray, tagSize: Int): List<Frame> {
        if (file.size < 10) return emptyList()
        val major = file[3].toInt(); if (major != 3 && major != 4) return emptyList()
        val flags = file[5].toInt() and 0xFF
        // tagSize is used as the file offset where the tag ends, so the body runs from after the
        // 10-byte header to that offset.
        var body = file.copyOfRange(10, min(tagSize, file.size))
        // Tag-wide unsynchronisation is undone only for v2.3. v2.4 undoes it per frame below.
        if ((flags and 0x80) != 0 && major == 3) body = unsync(body)
        var pos = 0
        // Skips the extended header. In v2.3 its size value excludes its own 4 size bytes, so 4 is
        // added.
        if ((flags and 0x40) != 0 && body.size > 4) pos = if (major == 4) syncsafe(body, 0) else be32(body, 0) + 4
        val out = ArrayList<Frame>()
        while (pos + 10 <= body.size) {
            val id = String(body, pos, 4, java.nio.charset.StandardCharsets.ISO_8859_1)
            // A zero byte where an id should be marks padding, so scanning stops.
            if (id[0].code == 0) break
            val size = if (major == 4) syncsafe(body, pos + 4) else be32(body, pos + 4)
            val fflags = ((body[pos + 8].toInt() and 0xFF) shl 8) or (body[pos + 9].toInt() and 0xFF)
            val start = pos + 10; val end = min(body.size, start + size)
            // A zero or negative size ends the scan. A frame running past the body is clipped to
            // the body end.
            if (size <= 0 || start >= end) break
            var data = body.copyOfRange(start, end)
            var skip = false
            if (major == 4) {
                if ((fflags and 0x0C) != 0) skip = true
                // Removes the 4-byte length prefix that precedes the payload when this flag is
                // set.
                if ((fflags and 0x01) != 0 && data.size > 4) data = data.copyOfRange(4, data.size)
                if ((fflags and 0x02) != 0) data = unsync(data)
            } else if ((fflags and 0xC0) != 0) skip = true
            // Renames TDRC to TYER so that a year edit replaces either one and the output uses the
            // v2.3 id.
            if (!skip) out.add(Frame(if (id == "TDRC") "TYER" else id, data))
            // Advances by the declared size, not the clipped end. The loop condition then ends the
            // scan.
            pos = start + size
        }
        return out
    }

    private fun utf16Text(value: String): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(0x01); out.write(0xFF); out.write(0xFE) // encoding 1: UTF-16 with BOM
        out.write(value.toByteArray(java.nio.charset.StandardCharsets.UTF_16LE))
        return out.toByteArray()
    }

    // Re-encodes UTF-8 (encoding 3) frames, which v2.3 lacks; other frames pass through unchanged.
    private fun toV23(f: Frame): Frame? {
        // Only the first byte is tested, so any frame not starting with 3 is returned as it is.
        if (f.data.isEmpty() || f.data[0] != 3.toByte()) return f
        if (f.id.startsWith("T") && f.id != "TXXX") {
            val txt = String(f.data, 1, f.data.size - 1, Charsets.UTF_8).trimEnd('\u0000')
            // For TYER, a longer timestamp is cut to its first four characters.
            return Frame(f.id, utf16Text(if (f.id == "TYER") txt.take(4) else txt))
        }
        if (f.id == "TXXX") {
            // A TXXX frame with no zero separator after its encoding byte is dropped.
            val sep = (1 until f.data.size).firstOrNull { f.data[it] == 0.toByte() } ?: return null
            val desc = String(f.data, 1, sep - 1, Charsets.UTF_8)
            val txt = String(f.data, sep + 1, f.data.size - sep - 1, Charsets.UTF_8).trimEnd('\u0000')
            val body = ByteArrayOutputStream(); body.write(0x01); body.write(0xFF); body.write(0xFE)
            body.write(desc.toByteArray(java.nio.charset.StandardCharsets.UTF_16LE)); body.write(0); body.write(0)
            body.write(0xFF); body.write(0xFE)
            body.write(txt.toByteArray(java.nio.charset.StandardCharsets.UTF_16LE))
            return Frame("TXXX", body.toByteArray())
        }
        // Only the encoding byte is changed, to 0. The other bytes are copied unchanged.
        if (f.id == "APIC") { val c = f.data.copyOf(f.data.size); c[0] = 0; return Frame("APIC", c) }
        // Any other frame starting with byte 3 is dropped.
        return null
    }

    fun rewrite(file: ByteArray, e: Edit): ByteArray {
        val header = file.copyOfRange(0, min(10, file.size))
        // Capping at the file length keeps the final copy of the bytes after the tag in bounds.
        val tagSize = Id3Reader.tagSize(header).coerceAtMost(file.size)
        val old = if (tagSize > 0) readFrames(file, tagSize) else emptyList()
        // A HashMap gives no fixed order to the new text frames.
        val replaced = HashMap<String, String>()
        e.title?.let { replaced["TIT2"] = it }; e.artist?.let { replaced["TPE1"] = it }
        e.album?.let { replaced["TALB"] = it }; e.genre?.let { replaced["TCON"] = it }
        e.year?.let { replaced["TYER"] = it.toString() }; e.trackNo?.let { replaced["TRCK"] = it.toString() }

        val body = ByteArrayOutputStream()
        fun writeFrame(id: String, data: ByteArray) {
            body.write(id.toByteArray(java.nio.charset.StandardCharsets.ISO_8859_1))
            // The frame size is written as a plain big-endian value with both flag bytes zero,
            // unlike the syncsafe tag size.
            val len = data.size; body.write(byteArrayOf((len ushr 24).toByte(), (len ushr 16).toByte(), (len ushr 8).toByte(), len.toByte()))
            body.write(0); body.write(0); body.write(data)
        }
        for ((id, v) in replaced) { if (v.isBlank()) continue; writeFrame(id, utf16Text(v.trim())) }
        e.picture?.let { pic ->
            val f = ByteArrayOutputStream(); f.write(0)
            f.write((if (isPng(pic)) "image/png" else "image/jpeg").toByteArray(java.nio.charset.StandardCharsets.ISO_8859_1))
            // After the MIME type come a terminator, picture type 3, an empty description
            // terminator and then the image bytes.
            f.write(0); f.write(0x03); f.write(0); f.write(pic)
            writeFrame("APIC", f.toByteArray())
        }
        for (f in old) {
            if (replaced.containsKey(f.id)) continue
            if (f.id == "APIC" && e.picture != null) continue
            val conv = toV23(f) ?: continue
            writeFrame(conv.id, conv.data)
        }
        // 1024 zero bytes of padding are counted in the tag size. Readers stop at the zero id.
        body.write(ByteArray(1024))

        val bodyBytes = body.toByteArray(); val n = bodyBytes.size
        val out = ByteArrayOutputStream()
        out.write("ID3".toByteArray(java.nio.charset.StandardCharsets.ISO_8859_1))
        // Writes version 3.0 with no flags, then the body size in syncsafe form, excluding the
        // header. For example, n = 2000 is written as 0, 0, 15, 80.
        out.write(byteArrayOf(3, 0, 0)); out.write(byteArrayOf((n shr 21 and 0x7F).toByte(), (n shr 14 and 0x7F).toByte(), (n shr 7 and 0x7F).toByte(), (n and 0x7F).toByte()))
        out.write(bodyBytes)
        // Everything after the old tag is copied unchanged.
        out.write(file, tagSize, file.size - tagSize)
        return out.toByteArray()
    }
}
