package app.syrodor.player.library

import java.nio.charset.Charset

/**
 * Repair for tag text holding Cyrillic in the wrong single-byte charset.
 *
 * Windows-1251 bytes read as Latin-1 come out as Latin-1 characters; such
 * text is read again as Windows-1251 and kept that way only when the result
 * is mostly Cyrillic letters.
 */
object TextFix {
    private val CP1251 = Charset.forName("windows-1251")

    private val LATIN1 = Charsets.ISO_8859_1

    /**
     * 'А'..'я' spans U+0410..U+044F; Ё and ё lie outside that range.
     */
    private fun isCyr(c: Char) = c in 'А'..'я' || c == 'Ё' || c == 'ё'

    private fun mostlyCyrillic(s: String): Boolean {
        var letters = 0
        var cyr = 0
        for (c in s) {
            if (c.isLetter()) {
                letters++
                if (isCyr(c)) cyr++
            }
        }
        // More than half of the letters must be Cyrillic: 3 of 5 passes, 2 of 4 does not. Text
        // with no letters fails.
        return cyr > 0 && cyr * 2 > letters
    }

    /**
     * Decodes bytes [from] until [to] as Latin-1, unless they hold non-ASCII
     * bytes that read as mostly Cyrillic in Windows-1251.
     */
    fun decodeSingleByte(bytes: ByteArray, from: Int = 0, to: Int = bytes.size): String {
        val latin = String(bytes, from, to - from, LATIN1)
        // Only ASCII bytes, which read the same in both charsets.
        if ((from until to).none { bytes[it].toInt() and 0xff >= 0x80 }) return latin
        val win = String(bytes, from, to - from, CP1251)
        return if (mostlyCyrillic(win)) win else latin
    }

    fun fixString(s: String?): String? {
        if (s.isNullOrEmpty()) return s
        // Characters above U+00FF could not have come from a Latin-1 reading.
        if (s.any { it.code > 0xff }) return s
        // Pure ASCII reads the same in both charsets.
        if (s.all { it.code < 0x80 }) return s
        // Every char here is at most U+00FF, so Latin-1 encoding gives back the exact original
        // bytes.
        val win = String(s.toByteArray(LATIN1), CP1251)
        return if (mostlyCyrillic(win)) win else s
    }
}
