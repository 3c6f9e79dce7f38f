package app.syrodor.player.library

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.security.MessageDigest
import kotlin.math.min

/**
 * Keys a song by its audio: the size of the MP4 `mdat` payload and a SHA-1
 * over its first 64 KB, so tag edits outside `mdat` keep the key.
 */
object TrackKey {
    /** A continuous read: keeps reading until [buf] is full or the channel has no more. */
    private fun readAt(ch: FileChannel, buf: ByteBuffer, pos: Long) {
        var p = pos
        while (buf.hasRemaining()) {
            val n = ch.read(buf, p)
            // -1 at end of channel. The buffer may stay partly filled, and its position tells how
            // much was read.
            if (n <= 0) break
            p += n
        }
    }

    private const val SAMPLE = 64 * 1024

    fun sha(audioSize: Long, sample: ByteArray, len: Int): String {
        val md = MessageDigest.getInstance("SHA-1")
        // The size is mixed in as 8 big-endian bytes, so two files that share their first 64 KB
        // but differ in length get different keys.
        md.update(ByteBuffer.allocate(8).putLong(audioSize).array())
        md.update(sample, 0, len)
        // 40 hex digits are cut to 20, which is 80 bits.
        return md.digest().joinToString("") { "%02x".format(it) }.take(20)
    }

    /**
     * Walks the top-level boxes through a positional channel, at most 64 of
     * them, and keys the first `mdat` found; null when there is none or a box
     * header is broken.
     */
    fun mp4(ch: FileChannel): String? {
        val len = ch.size()
        var pos = 0L
        var hops = 0
        while (pos + 8 <= len && hops++ < 64) {
            // 16 bytes so a 64-bit size is at hand. Near the end of the file the tail stays zero.
            val head = ByteBuffer.allocate(16)
            readAt(ch, head, pos)
            val h = head.array()
            var size = ((h[0].toLong() and 255) shl 24) or ((h[1].toLong() and 255) shl 16) or
                ((h[2].toLong() and 255) shl 8) or (h[3].toLong() and 255)
            var hdr = 8
            // 1 means a 64-bit size follows; 0 means the box runs to the end.
            if (size == 1L) {
                size = ByteBuffer.wrap(h, 8, 8).getLong()
                hdr = 16
            } else if (size == 0L) {
                size = len - pos
            }
            // Rejects negative 64-bit sizes and sizes below the header, either of which would
            // stall the walk or move it backwards.
            if (size < hdr) return null
            if (String(h, 4, 4, Charsets.ISO_8859_1) == "mdat") {
                val payload = size - hdr
                // A truncated `mdat` hashes only the bytes actually read, but still uses the
                // declared payload size.
                val sample = ByteBuffer.allocate(min(SAMPLE.toLong(), payload).toInt().coerceAtLeast(0))
                readAt(ch, sample, pos + hdr)
                return sha(payload, sample.array(), sample.position())
            }
            pos += size
        }
        return null
    }

    /** The same calculation over bytes in hand. */
    fun mp4(bytes: ByteArray): String? {
        var pos = 0
        var hops = 0
        while (pos + 8 <= bytes.size && hops++ < 64) {
            var size = ((bytes[pos].toLong() and 255) shl 24) or ((bytes[pos + 1].toLong() and 255) shl 16) or
                ((bytes[pos + 2].toLong() and 255) shl 8) or (bytes[pos + 3].toLong() and 255)
            var hdr = 8
            if (size == 1L) { size = ByteBuffer.wrap(bytes, pos + 8, 8).getLong(); hdr = 16 }
            else if (size == 0L) size = (bytes.size - pos).toLong()
            // A box that claims more bytes than the array holds gives null.
            if (size < hdr || pos + size > bytes.size) return null
            if (String(bytes, pos + 4, 4, Charsets.ISO_8859_1) == "mdat") {
                val payload = size - hdr
                val n = min(SAMPLE.toLong(), payload).toInt()
                return sha(payload, bytes.copyOfRange(pos + hdr, pos + hdr + n), n)
            }
            // The check above keeps size within bytes.size, so toInt is exact.
            pos += size.toInt()
        }
        return null
    }

}
