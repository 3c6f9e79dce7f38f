/*
 * Feeds hand-built byte arrays from the LibraryFiles helpers (ID3 tags, MPEG frames, MP4 files, v1
 * trailers) to the tag readers and writers, the format sniffer, the frame parser and the track
 * keys, with no Android runtime. The writer tests read their output back through Id3Reader and
 * TrackKey. Each therefore also checks that the writing and reading sides agree.
 */
package app.syrodor.player.library

import app.syrodor.player.host.LibraryFiles.ascii
import app.syrodor.player.host.LibraryFiles.be32
import app.syrodor.player.host.LibraryFiles.id3
import app.syrodor.player.host.LibraryFiles.mp4
import app.syrodor.player.host.LibraryFiles.mpeg
import app.syrodor.player.host.LibraryFiles.text
import app.syrodor.player.host.LibraryFiles.v1
import java.io.File
import java.io.RandomAccessFile
import java.nio.charset.Charset
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The byte-level rules the library jobs rest on. */
class LibraryRulesTest {
    /**
     * Used to build text stored as Windows-1251 bytes but read as Latin-1.
     */
    private val cp1251 = Charset.forName("windows-1251")
    private val jpeg = byteArrayOf(-1, -40, -1, -32, 0, 0, -1, 0, 1, 2)

    /**
     * An APIC body: text encoding 0, the MIME type with its terminator, the picture type, an empty
     * description terminator, then the image bytes.
     */
    private fun pic(type: Int, data: ByteArray) = byteArrayOf(0) + ascii("image/jpeg") + byteArrayOf(0, type.toByte(), 0) + data

    @Test
    fun id3ReaderReadsV23Frames() {
        // Two pictures are given, and the reader keeps the type 3 front cover rather than the type
        // 0 one listed first.
        val t = Id3Reader.parseV2(id3(3, "TIT2" to text("Title"), "TPE1" to text("Артист", 1), "TCON" to text("(17)"),
            "TRCK" to text("3/12"), "TPOS" to text("2"), "TXXX" to text("replaygain_track_gain\u0000-6,50 dB"),
            "POPM" to (ascii("a@b\u0000") + byteArrayOf(-60, 0)), "APIC" to pic(0, byteArrayOf(1)), "APIC" to pic(3, jpeg),
            "USLT" to (byteArrayOf(0) + ascii("eng\u0000Words"))) + ByteArray(100))!!
        // TCON (17) maps to Rock, TRCK 3/12 gives 3, the comma in -6,50 dB reads as a decimal
        // point, and the POPM rating byte -60 reads unsigned as 196.
        assertEquals(listOf("Title", "Артист", "Rock", 3, 2, -6.5, 196, "Words", true),
            listOf(t.title, t.artist, t.genre, t.trackNo, t.discNo, t.rgTrackDb, t.popm, t.lyrics, t.hasLyrics))
        assertArrayEquals(jpeg, t.picture)
    }

    @Test
    fun id3ReaderReadsV24FramesAndAFooter() {
        // A SYLT body: encoding 3, language, timestamp format 2 and content type 1, an empty
        // descriptor, then each line's text followed by its 32-bit time.
        val sylt = byteArrayOf(3) + ascii("eng") + byteArrayOf(2, 1, 0) + ascii("One\u0000") + be32(1500) + ascii("Two\u0000") + be32(3000)
        val tag = id3(4, "TDRC" to text("2021-05-01", 3), "TALB" to text("Альбом", 3), "SYLT" to sylt, "TIT2" to text("x".repeat(200), 3))
        val t = Id3Reader.parseV2(tag)!!
        // The 200-character title checks that a frame larger than 127 bytes is read whole.
        assertEquals(listOf(2021, "Альбом", listOf(1500L to "One", 3000L to "Two"), 200), listOf(t.year, t.album, t.syncedLyrics, t.title?.length))
        // Byte 5 holds the header flags, and 0x10 marks a footer, so tagSize adds its 10 bytes.
        tag[5] = 0x10
        assertEquals(tag.size + 10, Id3Reader.tagSize(tag))
    }

    @Test
    fun id3ReaderUndoesUnsynchronisation() {
        // With the unsynchronisation flag 0x80 set, the picture and the frame after it must both
        // read back unchanged.
        val t = Id3Reader.parseV2(id3(3, "APIC" to pic(3, jpeg), "TIT2" to text("After"), flags = 0x80))!!
        assertArrayEquals(jpeg, t.picture)
        assertEquals("After", t.title)
    }

    @Test
    fun id3ReaderReadsTheV1TrailerAndWindows1251InLatin1() {
        // latin turns Cyrillic into the Latin-1 characters of its Windows-1251 bytes, and the
        // reader must recover the Cyrillic from them.
        val latin = { s: String -> String(s.toByteArray(cp1251), Charsets.ISO_8859_1) }
        val t = Id3Reader.parseV1(v1(latin("Привет мир"), "Café", "Album", "1999", 7, 17))!!
        assertEquals(listOf("Привет мир", "Café", "Album", 1999, 7, "Rock"), listOf(t.title, t.artist, t.album, t.year, t.trackNo, t.genre))
        // An all-zero block has no TAG marker, so parseV1 gives null.
        assertNull(Id3Reader.parseV1(ByteArray(128)))
        // A v2 frame with encoding byte 0 and Windows-1251 bytes also reads as Cyrillic.
        val v2 = Id3Reader.parseV2(id3(3, "TIT2" to byteArrayOf(0) + "Песня".toByteArray(cp1251)))!!
        assertEquals("Песня", v2.title)
    }

    @Test
    fun id3WriterRewritesAsV23AndLeavesTheAudioAlone() {
        // The audio carries a v1 trailer, which must come through byte for byte.
        val audio = mpeg(3) + v1("Old", "", "", "", 0, 0)
        val file = id3(4, "TIT2" to text("Old", 3), "TDRC" to text("2021-05-01", 3), "TALB" to text("Альбом", 3),
            "TXXX" to text("REPLAYGAIN_TRACK_GAIN\u0000-3 dB", 3), "APIC" to pic(3, jpeg)) + audio
        // The v2.4 source comes out as v2.3, and the readback shows the null fields keep the old
        // album and year.
        val out = Id3Writer.rewrite(file, Id3Writer.Edit("Новое", "Artist", null, null, null, 4))
        assertEquals(listOf("ID3", 3.toByte()), listOf(String(out, 0, 3), out[3]))
        // Everything after the new tag, located with tagSize, must equal the original audio.
        assertArrayEquals(audio, out.copyOfRange(Id3Reader.tagSize(out), out.size))
        val t = Id3Reader.parseV2(out)!!
        assertEquals(listOf("Новое", "Artist", 4, 2021, "Альбом", -3.0), listOf(t.title, t.artist, t.trackNo, t.year, t.album, t.rgTrackDb))
        assertArrayEquals(jpeg, t.picture)
        // Sniffing the output still finds MPEG behind the rewritten tag.
        assertEquals(AudioKind.MPEG, AudioFormat.sniff(out))
    }

    @Test
    fun mp4TaggerShiftsChunkOffsetsAndVerifies() {
        // A repeating pattern, so a wrong offset shows as a mismatch.
        val payload = ByteArray(3000) { (it % 7).toByte() }
        val file = mp4(mapOf("©nam" to "Old"), 2, payload)
        // The new title is longer than the old, so the metadata grows, the media data moves, and
        // the chunk offsets must follow it.
        val out = Mp4Tagger.write(file, Id3Writer.Edit("A much longer new title", "Artist", null, "Jazz", 2001, 9, jpeg))
        assertTrue(Mp4Tagger.verify(out))
        val stco = String(out, Charsets.ISO_8859_1).indexOf("stco")
        // Reads the first stco entry as a big-endian 32-bit int; 12 bytes past the type name skips
        // the type, the version and flags, and the entry count.
        val offset = (0..3).fold(0) { a, i -> a shl 8 or (out[stco + 12 + i].toInt() and 0xFF) }
        // With one chunk, the first offset must point at the payload, which runs to the end of the
        // file.
        assertArrayEquals(payload, out.copyOfRange(offset, out.size))
        // Retagging leaves the track key the same.
        assertEquals(TrackKey.mp4(file), TrackKey.mp4(out))
        // Offsets that miss mdat fail verification.
        for (i in 12..15) out[stco + i] = 0
        assertFalse(Mp4Tagger.verify(out))
    }

    @Test
    fun trackKeyHashesTheAudioSizeAndStartAlike() {
        // Equal audio gives the same key whether it is hashed directly, from mp4 bytes or from a
        // file channel.
        assertEquals("05fe405753166f125559", TrackKey.sha(0, ByteArray(0), 0))
        assertEquals("764a8ffe71f5e444c999", TrackKey.sha(3, ascii("abc"), 3))
        val file = mp4(emptyMap(), 1, ascii("abc"))
        assertEquals("764a8ffe71f5e444c999", TrackKey.mp4(file))
        val f = File.createTempFile("key", ".m4a").apply { writeBytes(file); deleteOnExit() }
        assertEquals("764a8ffe71f5e444c999", RandomAccessFile(f, "r").use { TrackKey.mp4(it.channel) })
        // A file one byte short gives no key.
        assertNull(TrackKey.mp4(file.copyOf(file.size - 1)))
    }

    @Test
    fun audioFormatSniffsByContent() {
        val m4a = mp4(emptyMap(), 1, ByteArray(10))
        // Detection goes by content: an ID3 tag in front is looked through, and an ID3 tag before
        // MP4 data is its own kind; bytes it does not recognise give UNKNOWN.
        val cases = mapOf(
            mpeg(1) to AudioKind.MPEG, id3(3) + mpeg(1) to AudioKind.MPEG, m4a to AudioKind.MP4,
            id3(3) + m4a to AudioKind.ID3_MP4, id3(3) + ascii("fLaC") to AudioKind.FLAC, ascii("fLaC\u0000") to AudioKind.FLAC,
            ascii("OggS\u0000") to AudioKind.OGG, ascii("RIFF\u0000\u0000\u0000\u0000WAVE") to AudioKind.WAV,
            byteArrayOf(-1, -31, 0, 0) to AudioKind.UNKNOWN, ascii("hello") to AudioKind.UNKNOWN,
        )
        for ((bytes, kind) in cases) assertEquals(kind, AudioFormat.sniff(bytes))
    }

    @Test
    fun mp3FrameReadsLayerIIIHeaders() {
        // find scans the bytes for a frame header, which need not start at 0 (the first case
        // begins two bytes in), and returns sample rate and bitrate.
        fun find(vararg b: Int) = Mp3Frame.find(b.map { it.toByte() }.toByteArray(), b.size)?.let { it.sampleRate to it.bitrate }
        assertEquals(44100 to 128000, find(0, 0x12, 0xFF, 0xFB, 0x90, 0))
        assertEquals(32000 to 320000, find(0xFF, 0xFB, 0xE8, 0))
        assertEquals(24000 to 64000, find(0xFF, 0xF3, 0x84, 0))
        assertEquals(8000 to 160000, find(0xFF, 0xE3, 0xE8, 0))
        // Reserved version, free and bad bitrate, reserved rate, layer I.
        assertNull(find(0xFF, 0xEB, 0x90, 0, 0xFF, 0xFB, 0x00, 0, 0xFF, 0xFB, 0xF0, 0, 0xFF, 0xFB, 0x9C, 0, 0xFF, 0xFF, 0x90, 0))
    }
}
