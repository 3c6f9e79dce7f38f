/*
 * Runs the YouTube download path against a local YouTubeServer. It covers the youtubeInfo and
 * youtubeDownload page calls, then YouTube's title splitter, and then the private pickAudio and
 * fetch methods, reached by reflection. One lazily created server is shared by every test, and
 * each page test touches yt first so the server is running before the page makes a request.
 */
package app.syrodor.player.online

import app.syrodor.player.host.Page
import app.syrodor.player.host.YouTubeServer
import app.syrodor.player.library.Mp4Tagger
import java.io.File
import java.lang.reflect.InvocationTargetException
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.AudioTrackType
import org.schabi.newpipe.extractor.stream.DeliveryMethod

/** youtubeInfo and youtubeDownload through the page, then the title split, the stream choice and the ranged fetch. */
@RunWith(RobolectricTestRunner::class)
class YouTubeJobsTest {
    /**
     * Lazy and held in the companion, so one server serves the whole class and starts only when
     * first read.
     */
    companion object { val yt by lazy { YouTubeServer() } }
    private val watch = "https://www.youtube.com/watch?v=dQw4w9WgXcQ"

    /** youtubeInfo: artist and title from the video's name; an empty link and a 429 are refused with their reasons. */
    @Test
    fun youtubeInfo() {
        // Read only so that the server starts before the page call.
        yt
        val page = Page()
        // The link has a leading space and a trailing newline, so this also checks that
        // surrounding whitespace is accepted.
        val info = page.ok("youtubeInfo", JSONObject().put("url", " $watch\n"))
        // Joins four fields into one string so a single assertion shows them all; 215000 is the
        // duration in milliseconds.
        assertEquals("Artist|Title|Artist VEVO|215000", info.run { "${getString("artist")}|${getString("title")}|${getString("uploader")}|${getLong("durationMs")}" })
        assertEquals("${yt.base}/vi/dQw4w9WgXcQ/480x360.jpg", info.getString("thumbnail"))
        // Uses call rather than ok because a refusal comes back as an error object, and its
        // message is read here.
        fun refusal(url: String) = page.call("youtubeInfo", JSONObject().put("url", url)).getJSONObject("error").getString("message")
        // A link of only whitespace counts as no link.
        assertEquals("No link", refusal("  "))
        assertEquals("YouTube asks for an “I'm not a robot” check. Try later", refusal("https://youtu.be/429-captcha"))
    }

    /** youtubeDownload: progress events, a tagged .m4a with its cover in Music/Amber (.ogg for Opus), no cache files left. */
    @Test
    fun youtubeDownload() {
        yt
        val page = Page()
        // Listens before downloading, so progress events sent during the download are collected in
        // page.events.
        page.listen("youtubeProgress")
        val m4a = page.ok("youtubeDownload", JSONObject().put("url", watch))
        assertEquals("Artist - Title.m4a", m4a.getString("name"))
        val file = File(m4a.getString("path"))
        // Checks only the last two folder levels, whatever lies above Music.
        assertEquals("Music/Amber", file.parentFile!!.run { "${parentFile!!.name}/$name" })
        assertTrue(Mp4Tagger.verify(file.readBytes()))
        // ISO-8859-1 maps each byte to one char, so the binary file can be searched byte for byte.
        val text = file.readBytes().toString(Charsets.ISO_8859_1)
        // Each dot matches any byte, newlines included. The four dots are the data atom's size,
        // and the eight dots after data are its type and locale words, which come before the
        // value.
        for (item in listOf("©nam....data........Title", "©ART....data........Artist", "covr....data")) {
            assertTrue(item, Regex(item, RegexOption.DOT_MATCHES_ALL).containsMatchIn(text))
        }
        val progress = page.events.filter { it.first == "youtubeProgress" }.map { it.second.run { "${getString("stage")} ${getLong("done")}/${getLong("total")}" } }
        val size = YouTubeServer.m4a.size
        // Only the last two events are fixed: the download ends with every byte of the fixture
        // counted, then a save stage reports no byte counts.
        assertEquals(listOf("download $size/$size", "save 0/0"), progress.takeLast(2))
        val ogg = page.ok("youtubeDownload", JSONObject().put("url", "https://youtu.be/opusOnly123"))
        assertEquals("Artist - Title.ogg", ogg.getString("name"))
        val oggText = File(ogg.getString("path")).readBytes().toString(Charsets.ISO_8859_1)
        // An Ogg file starts with OggS, and an Ogg Opus stream carries an OpusHead header.
        assertTrue(oggText.startsWith("OggS") && "OpusHead" in oggText)
        // Files whose names start with yt- in the cache dir must all be gone after both downloads.
        assertEquals(emptyList<String>(), RuntimeEnvironment.getApplication().cacheDir.list()!!.filter { it.startsWith("yt-") })
    }

    /** Bracketed tags dropped, split at the first spaced dash, else the uploader less " - Topic" (or "YouTube"). */
    @Test
    fun splitTitle() {
        // Both bracketed tags are dropped, and the uploader is ignored because a spaced dash
        // splits the title.
        assertEquals("Artist" to "Song", YouTube.splitTitle("Artist - Song (Official Music Video) [HD]", "x"))
        // The en dash counts as a separator and only the first split is made, so "B - C" stays
        // whole.
        assertEquals("A" to "B - C", YouTube.splitTitle("A – B - C", ""))
        // The dash in Jay-Z has no spaces around it, so there is no split, and the artist is the
        // uploader without " - Topic".
        assertEquals("Band" to "Jay-Z Song", YouTube.splitTitle("Jay-Z Song (Lyrics)", "Band - Topic"))
        // Brackets go whatever script they hold, and an empty uploader gives the artist YouTube.
        assertEquals("YouTube" to "Song", YouTube.splitTitle("Song [Премьера клипа]", ""))
    }

    /** Progressive URLs only, the original track where one is marked, M4A before a higher bitrate. */
    @Test
    fun audioStreamChoice() {
        // pickAudio is private, so it is reached by reflection, with the YouTube object passed as
        // the receiver.
        val method = YouTube::class.java.getDeclaredMethod("pickAudio", List::class.java).apply { isAccessible = true }
        fun pick(vararg streams: AudioStream) = method.invoke(YouTube, streams.toList())
        // The defaults build a progressive, URL-based, original-track stream, so each case changes
        // one property.
        fun s(format: MediaFormat, kbps: Int, type: AudioTrackType? = AudioTrackType.ORIGINAL,
              delivery: DeliveryMethod = DeliveryMethod.PROGRESSIVE_HTTP, isUrl: Boolean = true) =
            AudioStream("u", isUrl, format, kbps, type, delivery)
        val m4a = s(MediaFormat.M4A, 128)
        val opus = s(MediaFormat.WEBMA_OPUS, 160)
        // DASH, non-URL and dubbed streams are passed over, and the 128 kbps M4A wins over the 160
        // kbps Opus.
        assertSame(m4a, pick(opus, m4a, s(MediaFormat.M4A, 256, AudioTrackType.DUBBED),
            s(MediaFormat.M4A, 320, delivery = DeliveryMethod.DASH), s(MediaFormat.M4A, 300, isUrl = false)))
        // The untyped WEBMA and the dubbed M4A at 320 both lose to the original Opus.
        assertSame(opus, pick(s(MediaFormat.WEBMA, 64, null), opus, s(MediaFormat.M4A, 320, AudioTrackType.DUBBED)))
        val dubbed = s(MediaFormat.M4A, 96, AudioTrackType.DUBBED)
        // With no original track on offer, a dubbed M4A is taken over a descriptive Opus at a
        // higher bitrate.
        assertSame(dubbed, pick(s(MediaFormat.OPUS, 160, AudioTrackType.DESCRIPTIVE), dubbed))
        // An HLS-only stream is not progressive, so nothing is picked and null comes back.
        assertNull(pick(s(MediaFormat.M4A, 128, delivery = DeliveryMethod.HLS)))
    }

    /** 1 MiB ranges up to the Content-Range total; a 200 is taken whole; bytes that stop short fail. */
    @Test
    fun rangedFetch() {
        // The third parameter is the Kotlin progress lambda, which is Function2 on the JVM, taking
        // done and total.
        val fetch = YouTube::class.java.getDeclaredMethod("fetch", String::class.java, File::class.java, Function2::class.java)
            .apply { isAccessible = true }
        val out = File.createTempFile("fetch", ".part")
        val progress = ArrayList<Pair<Long, Long>>()
        // Clears the server's record of Range headers and the progress list, so each call is
        // checked on its own.
        fun get(query: String) {
            progress.clear()
            yt.ranges.clear()
            fetch.invoke(YouTube, "${yt.base}/audio/x.m4a?$query", out, { done: Long, total: Long -> progress += done to total })
        }
        val size = YouTubeServer.m4a.size.toLong()
        get("c=ANDROID")
        assertArrayEquals(YouTubeServer.m4a, out.readBytes())
        // The fixture is larger than 2 MiB and at most 3 MiB. So three 1 048 576-byte windows are
        // requested, and progress follows each one: 1 048 576, then 2 097 152, then size.
        assertEquals(listOf("bytes=0-1048575", "bytes=1048576-2097151", "bytes=2097152-3145727"), yt.ranges)
        assertEquals(listOf(1048576L to size, 2097152L to size, size to size), progress)
        get("full")
        // The full query gets a 200 with the whole body, which is kept as it is and reported once.
        assertArrayEquals(YouTubeServer.m4a, out.readBytes())
        assertEquals(listOf(size to size), progress)
        // Reflection wraps whatever fetch throws in InvocationTargetException, and the real error
        // is its targetException.
        val e = assertThrows(InvocationTargetException::class.java) { get("cut") }
        assertEquals("The download was interrupted", e.targetException.message)
        out.delete()
    }
}
