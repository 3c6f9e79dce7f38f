package app.syrodor.player.library

import java.io.ByteArrayOutputStream

/** Reads ID3v2.2/2.3/2.4 tags and the ID3v1 trailer into [Id3Tags]. */
object Id3Reader {
    /** The ID3v1 genres, by their index. */
    private val GENRES = ("Blues,Classic Rock,Country,Dance,Disco,Funk,Grunge,Hip-Hop,Jazz,Metal,New Age," +
        "Oldies,Other,Pop,R&B,Rap,Reggae,Rock,Techno,Industrial,Alternative,Ska,Death Metal,Pranks," +
        "Soundtrack,Euro-Techno,Ambient,Trip-Hop,Vocal,Jazz+Funk,Fusion,Trance,Classical,Instrumental," +
        "Acid,House,Game,Sound Clip,Gospel,Noise,AlternRock,Bass,Soul,Punk,Space,Meditative," +
        "Instrumental Pop,Instrumental Rock,Ethnic,Gothic,Darkwave,Techno-Industrial,Electronic,Pop-Folk," +
        "Eurodance,Dream,Southern Rock,Comedy,Cult,Gangsta,Top 40,Christian Rap,Pop/Funk,Jungle," +
        "Native American,Cabaret,New Wave,Psychedelic,Rave,Showtunes,Trailer,Lo-Fi,Tribal,Acid Punk," +
        "Acid Jazz,Polka,Retro,Musical,Rock & Roll,Hard Rock").split(',')

    /** v2.2 frame ids, read as the v2.3 frames of the same layout (PIC differs, see [frame]). */
    private val V22 = ("TT2:TIT2,TP1:TPE1,TAL:TALB,TP2:TPE2,TCO:TCON,TYE:TYER,TRK:TRCK,TPA:TPOS," +
        "ULT:USLT,SLT:SYLT,POP:POPM,TXX:TXXX,PIC:APIC").split(',')
        .associate { it.substringBefore(':') to it.substringAfter(':') }

    private fun syncsafe(b: ByteArray, off: Int) = (0..3).fold(0) { a, i -> a shl 7 or (b[off + i].toInt() and 0x7F) }

    private fun be(b: ByteArray, off: Int, n: Int) = (0 until n).fold(0) { a, i -> a shl 8 or (b[off + i].toInt() and 0xFF) }

    /** Drops the 0x00 that unsynchronisation put after each 0xFF. */
    private fun unsync(b: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(b.size)
        for (i in b.indices) {
            if (b[i] != 0.toByte() || i == 0 || b[i - 1] != 0xFF.toByte()) out.write(b[i].toInt())
        }
        return out.toByteArray()
    }

    /**
     * Length of the ID3v2 tag that [head] starts, its 10-byte header (and footer) included; 0 when
     * [head] does not start one. Only the first 10 bytes are read.
     */
    fun tagSize(head: ByteArray): Int {
        if (head.size < 10 || String(head, 0, 3, Charsets.ISO_8859_1) != "ID3") return 0
        return 10 + syncsafe(head, 6) + if (head[3].toInt() == 4 && head[5].toInt() and 0x10 != 0) 10 else 0
    }

    /**
     * The ID3v2 tag at the start of [bytes] (header included; a tag cut short yields the frames
     * that fit). Null when there is no tag or its version is unknown.
     */
    fun parseV2(bytes: ByteArray): Id3Tags? {
        if (tagSize(bytes) == 0) return null
        val major = bytes[3].toInt()
        if (major !in 2..4) return null
        val flags = bytes[5].toInt()
        val unsyncAll = flags and 0x80 != 0
        var body = bytes.copyOfRange(10, minOf(bytes.size, 10 + syncsafe(bytes, 6)))
        // Before 2.4 the whole tag is unsynchronised; in 2.4 each frame is.
        if (unsyncAll && major < 4) body = unsync(body)
        var pos = when {
            major == 2 || flags and 0x40 == 0 -> 0
            major == 3 -> be(body, 0, 4) + 4     // extended header size leaves out its own 4 bytes
            else -> syncsafe(body, 0)
        }
        val idLen = if (major == 2) 3 else 4
        val hdr = if (major == 2) 6 else 10
        val tags = Id3Tags()
        // A zero byte where a frame id should be starts the padding.
        while (pos >= 0 && pos + hdr <= body.size && body[pos] != 0.toByte()) {
            val id = String(body, pos, idLen, Charsets.ISO_8859_1)
            val size = when (major) {
                2 -> be(body, pos + 3, 3)
                3 -> be(body, pos + 4, 4)
                else -> syncsafe(body, pos + 4)
            }
            val ff = if (major == 2) 0 else body[pos + 9].toInt() and 0xFF
            val start = pos + hdr
            if (size < 0 || size > body.size - start) break
            pos = start + size
            var data = body.copyOfRange(start, pos)
            var skip = 0
            if (major == 3) {
                if (ff and 0xC0 != 0) continue          // compressed or encrypted
                if (ff and 0x20 != 0) skip = 1          // group id
            } else if (major == 4) {
                if (ff and 0x0C != 0) continue          // compressed or encrypted
                if (ff and 0x02 != 0 || unsyncAll) data = unsync(data)
                if (ff and 0x40 != 0) skip++            // group id
                if (ff and 0x01 != 0) skip += 4         // data length
            }
            // A malformed frame is skipped; the rest of the tag is still read.
            runCatching { frame(tags, V22[id] ?: id, major == 2, data.copyOfRange(minOf(skip, data.size), data.size)) }
        }
        return tags
    }

    /** Reads one frame's [d] into [t]; v2.2 frames come under their v2.3 ids. */
    private fun frame(t: Id3Tags, id: String, v22: Boolean, d: ByteArray) {
        if (d.isEmpty()) return
        val enc = d[0].toInt()
        when (id) {
            "TIT2" -> t.title = value(d)
            "TPE1" -> t.artist = value(d)
            "TALB" -> t.album = value(d)
            "TPE2" -> t.albumArtist = value(d)
            "TCON" -> t.genre = value(d)?.let(::genre)
            "TYER", "TDRC" -> t.year = value(d)?.take(4)?.toIntOrNull()
            "TRCK" -> t.trackNo = number(d)
            "TPOS" -> t.discNo = number(d)
            // encoding, language (3), description, text
            "USLT" -> {
                val text = str(d, enc, cstr(d, enc, 4).second, d.size).trim()
                if (text.isNotEmpty()) {
                    t.lyrics = text
                    t.hasLyrics = true
                }
            }
            // encoding, language (3), timestamp format (2 = ms), content type, description, then
            // (text, 32-bit timestamp) pairs
            "SYLT" -> if (d[4].toInt() == 2) {
                val lines = ArrayList<Pair<Long, String>>()
                var at = cstr(d, enc, 6).second
                while (at < d.size) {
                    val (line, next) = cstr(d, enc, at)
                    if (next + 4 > d.size) break
                    lines.add((be(d, next, 4).toLong() and 0xFFFFFFFFL) to line.trim('\r', '\n'))
                    at = next + 4
                }
                if (lines.isNotEmpty()) {
                    t.syncedLyrics = lines
                    t.hasLyrics = true
                }
            }
            // e-mail, rating, play counter
            "POPM" -> t.popm = d[cstr(d, 0, 0).second].toInt() and 0xFF
            "TXXX" -> {
                val (desc, at) = cstr(d, enc, 1)
                // "-6.50 dB"
                val db = str(d, enc, at, d.size).lowercase().substringBefore("db").replace(',', '.').trim()
                    .toDoubleOrNull()
                when (desc.uppercase()) {
                    "REPLAYGAIN_TRACK_GAIN" -> t.rgTrackDb = db
                    "REPLAYGAIN_ALBUM_GAIN" -> t.rgAlbumDb = db
                }
            }
            // encoding, MIME type (v2.2: 3-byte format), picture type, description, data
            "APIC" -> {
                val at = if (v22) 4 else cstr(d, 0, 1).second
                t.offerPicture(d.copyOfRange(cstr(d, enc, at + 1).second, d.size), d[at].toInt() == 3)
            }
        }
    }

    /** Bytes [from] until [to] of [d] in text encoding [enc], trailing NULs dropped. */
    private fun str(d: ByteArray, enc: Int, from: Int, to: Int): String = when (enc) {
        0 -> TextFix.decodeSingleByte(d, from, to)
        1 -> String(d, from, to - from, Charsets.UTF_16).replace("\uFEFF", "")
        2 -> String(d, from, to - from, Charsets.UTF_16BE)
        else -> String(d, from, to - from, Charsets.UTF_8)
    }.trimEnd('\u0000')

    /** The NUL-terminated string of encoding [enc] at [from], and where what follows it starts. */
    private fun cstr(d: ByteArray, enc: Int, from: Int): Pair<String, Int> {
        val w = if (enc == 1 || enc == 2) 2 else 1
        var i = from
        while (i + w <= d.size && (d[i] != 0.toByte() || d[i + w - 1] != 0.toByte())) i += w
        return str(d, enc, from, minOf(i, d.size)) to minOf(i + w, d.size)
    }

    /** A text frame's first value, or null when blank. */
    private fun value(d: ByteArray) = str(d, d[0].toInt(), 1, d.size).substringBefore('\u0000').trim().ifEmpty { null }

    /** "3/12" → 3. */
    private fun number(d: ByteArray) = value(d)?.substringBefore('/')?.trim()?.toIntOrNull()

    /** "(17)" and "17" → the ID3v1 genre name; "(17)Rock" → "Rock"; anything else as it is. */
    private fun genre(s: String): String {
        val m = Regex("""\((\d+)\)(.*)|(\d+)""").matchEntire(s) ?: return s
        val (n, rest, plain) = m.destructured
        return rest.trim().ifEmpty { (n + plain).toIntOrNull()?.let(GENRES::getOrNull) ?: s }
    }

    /**
     * The 128-byte ID3v1 trailer: title, artist, album, year, v1.1 track, genre. Null when
     * [last128] does not start with "TAG".
     */
    fun parseV1(last128: ByteArray): Id3Tags? {
        if (String(last128, 0, 3, Charsets.ISO_8859_1) != "TAG") return null
        // A field ends at its first NUL; blank is null.
        fun field(from: Int, len: Int): String? {
            val to = (from until from + len).firstOrNull { last128[it] == 0.toByte() } ?: (from + len)
            return TextFix.decodeSingleByte(last128, from, to).trim().ifEmpty { null }
        }
        return Id3Tags().apply {
            title = field(3, 30)
            artist = field(33, 30)
            album = field(63, 30)
            year = field(93, 4)?.toIntOrNull()
            // v1.1: a zero byte 125 makes byte 126 the track number.
            if (last128[125] == 0.toByte() && last128[126] != 0.toByte()) trackNo = last128[126].toInt() and 0xFF
            genre = GENRES.getOrNull(last128[127].toInt() and 0xFF)
        }
    }
}
