package app.syrodor.player.library

/**
 * Format detection by content, not extension.
 *
 * Magic checked here:
 *  - MP4/M4A: bytes 4..7 are the `ftyp` fourcc.
 *  - FLAC native stream: `fLaC` at offset 0.
 *  - Ogg: `OggS` at offset 0.
 *  - WAV: `RIFF` at 0.
 *  - MPEG audio: a sync word `0xFF` + `111xxxxx` with valid version bits, at offset 0.
 */
object AudioFormat {

    /**
     * Out-of-range reads give "", so a buffer too short never matches a magic.
     */
    private fun ascii(b: ByteArray, p: Int, n: Int): String =
        if (p + n <= b.size) String(b, p, n, Charsets.ISO_8859_1) else ""

    /**
     * Needs two bytes: 0xFF, then a byte with its top three bits set and bits 2..1 not both zero.
     */
    private fun mpegSync(b: ByteArray, p: Int): Boolean =
        p + 1 < b.size &&
        b[p] == 0xFF.toByte() &&
        (b[p + 1].toInt() and 0xE0) == 0xE0 &&
        (b[p + 1].toInt() ushr 1 and 0x03) != 0

    /**
     * @param head bytes at 0..15 of the file.
     * @param afterTag bytes starting right after an ID3 tag, or null when there is none.
     */
    fun sniff(head: ByteArray, afterTag: ByteArray?): AudioKind {
        val tagSize = Id3Reader.tagSize(head)
        // Head then holds the tag header, so only afterTag decides; null becomes empty and yields
        // MPEG.
        if (tagSize > 0) {
            val a = afterTag ?: ByteArray(0)
            return when {
                ascii(a, 4, 4) == "ftyp" -> AudioKind.ID3_MP4
                ascii(a, 0, 4) == "fLaC" -> AudioKind.FLAC
                else -> AudioKind.MPEG
            }
        }
        return when {
            ascii(head, 4, 4) == "ftyp" -> AudioKind.MP4
            ascii(head, 0, 4) == "OggS" -> AudioKind.OGG
            ascii(head, 0, 4) == "RIFF" -> AudioKind.WAV
            ascii(head, 0, 4) == "fLaC" -> AudioKind.FLAC
            mpegSync(head, 0) -> AudioKind.MPEG
            else -> AudioKind.UNKNOWN
        }
    }

    /** Convenience for a fully-buffered file. */
    fun sniff(file: ByteArray): AudioKind {
        val tagSize = Id3Reader.tagSize(file.copyOfRange(0, minOf(10, file.size)))
        val afterTag =
            if (tagSize > 0 && tagSize < file.size)
                file.copyOfRange(tagSize, minOf(file.size, tagSize + 16))
            else null
        return sniff(file.copyOfRange(0, minOf(16, file.size)), afterTag)
    }
}
