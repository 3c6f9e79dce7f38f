// Makes the song files that runs and tests put in the MediaStore stand-in's folder (stubs/): an MP3
// (ID3v2.3 tag with text frames, lyrics and a cover, MPEG-1 Layer III frames, ID3v1 trailer), a tagged
// M4A, an MP4 behind an ID3 header (damaged) and a WAV with a .lrc beside it; and the start's
// `{"host": ...}` lines: makeLibrary (optional "dir"), remove ("path" under the folder), confirm ("allow").
package app.syrodor.player.host

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject

object LibraryFiles {
    fun ascii(s: String) = s.toByteArray(Charsets.ISO_8859_1)
    fun be32(n: Int) = byteArrayOf((n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte())
    private fun le32(n: Int) = be32(Integer.reverseBytes(n))
    private fun syncsafe(n: Int) = byteArrayOf((n shr 21 and 127).toByte(), (n shr 14 and 127).toByte(), (n shr 7 and 127).toByte(), (n and 127).toByte())
    private fun cat(parts: Array<out ByteArray>) = parts.fold(ByteArray(0)) { a, b -> a + b }

    /** An ID3v2.[version] tag of [frames]; header flag 0x80 unsynchronises the whole tag (v2.3). */
    fun id3(version: Int, vararg frames: Pair<String, ByteArray>, flags: Int = 0): ByteArray {
        var body = cat(frames.map { (id, d) -> ascii(id) + (if (version == 4) syncsafe(d.size) else be32(d.size)) + ByteArray(2) + d }.toTypedArray())
        if (flags and 0x80 != 0) body = body.fold(ByteArray(0)) { a, b -> if (b == 0xFF.toByte()) a + b + 0 else a + b }
        return ascii("ID3") + byteArrayOf(version.toByte(), 0, flags.toByte()) + syncsafe(body.size) + body
    }

    /** A text frame's body: encoding 0 (Latin-1), 1 (UTF-16 with BOM) or 3 (UTF-8). */
    fun text(s: String, enc: Int = 0) =
        byteArrayOf(enc.toByte()) + s.toByteArray(listOf(Charsets.ISO_8859_1, Charsets.UTF_16, Charsets.UTF_16BE, Charsets.UTF_8)[enc])

    /** The 128-byte ID3v1.1 trailer. */
    fun v1(title: String, artist: String, album: String, year: String, track: Int, genre: Int) =
        ascii("TAG") + ascii(title).copyOf(30) + ascii(artist).copyOf(30) + ascii(album).copyOf(30) + ascii(year).copyOf(4) +
            ByteArray(29) + byteArrayOf(track.toByte(), genre.toByte())

    /** [n] MPEG-1 Layer III frames, 128 kbps at 44.1 kHz, with a silent (zero) payload. */
    fun mpeg(n: Int) = ByteArray(417 * n).also { for (i in 0 until n) byteArrayOf(-1, -5, -112, 0).copyInto(it, 417 * i) }

    fun box(type: String, vararg parts: ByteArray) = cat(parts).let { be32(it.size + 8) + ascii(type) + it }

    /** An M4A: ftyp, moov (mvhd, one trak with an stco chunk offset, udta/meta/ilst [tags]), then mdat. */
    fun mp4(tags: Map<String, String>, track: Int, payload: ByteArray, ms: Int = 5000): ByteArray {
        val items = tags.map { (k, v) -> box(k, box("data", be32(1), be32(0), v.toByteArray())) } +
            box("trkn", box("data", be32(0), be32(0), be32(track), be32(0)))
        fun moov(offset: Int) = box("moov", box("mvhd", ByteArray(12), be32(1000), be32(ms), ByteArray(80)),
            box("trak", box("mdia", box("minf", box("stbl", box("stco", ByteArray(4), be32(1), be32(offset)))))),
            box("udta", box("meta", ByteArray(4), box("hdlr", ByteArray(8), ascii("mdirappl"), ByteArray(9)), box("ilst", *items.toTypedArray()))))
        val ftyp = box("ftyp", ascii("M4A "), ByteArray(4), ascii("isomM4A "))
        return ftyp + moov(ftyp.size + moov(0).size + 8) + box("mdat", payload)
    }

    /** A 16-bit mono PCM WAV of [samples] samples at 8 kHz. */
    fun wav(samples: Int) = ascii("RIFF") + le32(36 + 2 * samples) + ascii("WAVEfmt ") + le32(16) + le32(0x10001) +
        le32(8000) + le32(16000) + le32(0x100002) + ascii("data") + le32(2 * samples) + ByteArray(2 * samples) { (it * 7).toByte() }

    /** A 64×64 PNG, dark blue on the left and green on the right. */
    fun cover(): ByteArray {
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 64) img.setRGB(x, y, if (x < 32) 0x203060 else 0x20C060)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** Writes the library into root/Music/Test and returns that folder. */
    fun make(root: File): File {
        val dir = File(root, "Music/Test").apply { mkdirs() }
        val lyrics = byteArrayOf(0) + ascii("eng") + 0 + ascii("First line\nSecond line")
        val pic = byteArrayOf(0) + ascii("image/png") + byteArrayOf(0, 3, 0) + cover()
        File(dir, "song.mp3").writeBytes(id3(3, "TIT2" to text("Song"), "TPE1" to text("Artist"), "TALB" to text("Album"),
            "TYER" to text("2020"), "TRCK" to text("3/12"), "USLT" to lyrics, "APIC" to pic) + mpeg(10) +
            v1("Song", "Artist", "Album", "2020", 3, 17))
        File(dir, "tagged.m4a").writeBytes(mp4(mapOf("©nam" to "Tagged", "©ART" to "Band", "©alb" to "Record", "©day" to "2019"),
            5, ByteArray(4000) { (it % 251).toByte() }))
        File(dir, "damaged.mp3").writeBytes(id3(3, "TIT2" to text("Damaged"), "TPE1" to text("Band")) +
            mp4(emptyMap(), 1, ByteArray(70_000) { (it % 253).toByte() }))
        File(dir, "plain.wav").writeBytes(wav(8000))
        File(dir, "plain.lrc").writeText("[00:01.00]Beside the file\n")
        return dir
    }

    /** The start's `{"host": ...}` lines. */
    fun host(page: Page, o: JSONObject): Any? = when (o.getString("host")) {
        "makeLibrary" -> {
            o.optString("dir").ifEmpty { null }?.let { page.media.root = File(it).apply { deleteRecursively() } }
            make(page.media.root).list()!!.sorted()
        }
        "remove" -> File(page.media.root, o.getString("path")).delete()
        "confirm" -> o.getBoolean("allow").also { page.confirm.allow = it }
        else -> null
    }
}
