/*
 * Resolves a YouTube URL through NewPipeExtractor into an Info, then turns that Info into a tagged
 * audio file in the shared music collection. info() sets up the extractor once with the private
 * HttpDownloader, reads the stream details, picks an audio stream with pickAudio and splits the
 * name with splitTitle. download() fetches the chosen stream in byte ranges into a cache file and
 * repackages it as MPEG-4 or Ogg without re-encoding. It then tags MPEG-4 output with a square
 * cover and publishes it through MediaStore, deleting its temporary files on every path. Both
 * calls block, and download needs an Info that info() returned.
 */
package app.syrodor.player.online

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaMuxer
import android.provider.MediaStore
import app.syrodor.player.core.Lang
import app.syrodor.player.library.Id3Writer
import app.syrodor.player.library.Mp4Tagger
import java.io.ByteArrayOutputStream
import java.io.File
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response
import org.schabi.newpipe.extractor.exceptions.AgeRestrictedContentException
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException
import org.schabi.newpipe.extractor.exceptions.ParsingException
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException
import org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.AudioTrackType
import org.schabi.newpipe.extractor.stream.DeliveryMethod
import org.schabi.newpipe.extractor.stream.StreamInfo

/**
 * The YouTube bridge: NewPipeExtractor pulls video details and the best
 * audio-only stream out of a URL, and [download] saves it to «Music/Amber».
 */
object YouTube {

    /**
     * Result of info(): audio is the stream download() fetches, id builds the cover URLs, and
     * durationMs is the extractor's seconds times 1000, so 215 s becomes 215000.
     */
    class Info(
        val title: String,
        val artist: String,
        val uploader: String,
        val durationMs: Long,
        val thumbnail: String?,
        val audio: AudioStream,
        val id: String,
    )

    /**
     * Where publish stored the track; path is empty when the DATA column comes back null.
     */
    class Saved(
        val uri: android.net.Uri,
        /** Full path. */
        val path: String,
        /** Just the file name. */
        val name: String,
    )

    /** Readable reason in the reading language; otherwise the exception's own text. */
    fun errorText(e: Throwable): String = when (e) {
        is ReCaptchaException -> Lang.t(
            "YouTube просит проверку «я не робот». Попробуй позже",
            "YouTube asks for an “I'm not a robot” check. Try later",
        )
        is AgeRestrictedContentException -> Lang.t(
            "Видео с ограничением по возрасту — без входа в аккаунт его не скачать",
            "The video is age-restricted — it can't be downloaded without signing in",
        )
        is ContentNotAvailableException -> Lang.t(
            "Видео недоступно: удалено, закрыто или не для этой страны",
            "The video is unavailable: deleted, private or blocked in this country",
        )
        is java.net.UnknownHostException -> Lang.t("Нет интернета", "No internet")
        is ParsingException -> Lang.t(
            "Не получилось разобрать страницу YouTube. Возможно, нужна новая версия приложения",
            "Couldn't parse the YouTube page. A newer app version may be needed",
        )
        else -> e.message ?: e.toString()
    }

    /**
     * Volatile so the unlocked check in init sees a true written under the lock by another thread.
     */
    @Volatile private var ready = false

    /**
     * Double-checked locking: once ready, calls return without locking, and the second check
     * inside the lock stops two racing threads from both calling NewPipe.init.
     */
    private fun init() {
        if (ready) return
        synchronized(this) {
            if (!ready) {
                NewPipe.init(HttpDownloader)
                ready = true
            }
        }
    }

    /** The blocking network part: call off the main thread. */
    fun info(url: String): Info {
        init()
        // Trimming lets a pasted URL with stray spaces or a newline still resolve.
        val s = StreamInfo.getInfo(ServiceList.YouTube, url.trim())
        // A null from pickAudio, such as when no progressive stream exists, becomes an error with
        // a readable message.
        val audio = pickAudio(s.audioStreams)
            ?: error(Lang.t("У этого видео нет отдельной звуковой дорожки", "This video has no separate audio track"))
        // For "Artist - Song (Official Video)" this yields artist "Artist" and title "Song".
        val (artist, title) = splitTitle(s.name, s.uploaderName ?: "")
        return Info(
            title = title,
            artist = artist,
            uploader = s.uploaderName ?: "",
            durationMs = s.duration * 1000,
            // The largest non-webp thumbnail, else the last one listed.
            thumbnail = s.thumbnails
                .filter { !it.url.contains("webp") }
                .maxByOrNull { it.width.coerceAtLeast(0) * it.height.coerceAtLeast(0) }?.url
                ?: s.thumbnails.lastOrNull()?.url,
            audio = audio,
            id = s.id,
        )
    }

    /**
     * The best audio stream: progressive HTTP URLs only, the original track
     * where one is marked, AAC first, then the highest average bitrate.
     */
    @Suppress("DEPRECATION")
    private fun pickAudio(list: List<AudioStream>): AudioStream? {
        // Only single progressive URLs qualify, because fetch downloads one URL by byte ranges and
        // cannot follow manifest-based delivery.
        val usable = list.filter { it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP && it.isUrl }
        // Keep the original audio track, if any is marked.
        val orig = usable.filter {
            // A stream without a track type counts as original; if every stream has some other
            // type, ifEmpty falls back to all usable ones.
            it.audioTrackType == null || it.audioTrackType == AudioTrackType.ORIGINAL
        }.ifEmpty { usable }
        // M4A wins over bitrate: given M4A at 128 kbps and another format at 160 kbps, the M4A is
        // chosen; the overall highest bitrate applies only when no M4A exists.
        return orig.filter { it.format == MediaFormat.M4A }.maxByOrNull { it.averageBitrate }
            ?: orig.maxByOrNull { it.averageBitrate }
    }

    /**
     * «Artist - Title» → artist and title, after dropping tags like
     * «(Official Video)». Without a spaced dash the uploader (minus
     * « - Topic») is the artist.
     */
    fun splitTitle(name: String, uploader: String): Pair<String, String> {
        // Every bracketed tag matching the pattern is removed, so "Song (Official Video) [HD]"
        // becomes "Song"; the last alternative also swallows any text after its word up to the
        // closing bracket.
        val clean = name
            .replace(
                Regex(
                    """\s*[(\[](official\s*(music\s*)?(video|audio|lyric video|visualizer)""" +
                        """|lyrics?|audio|hd|hq|4k|mv|клип|премьера[^)\]]*)[)\]]""",
                    RegexOption.IGNORE_CASE,
                ), "",
            )
            .trim()
        // The lazy first group splits at the first spaced dash, so "A - B - C" gives artist "A"
        // and title "B - C", while "Jay-Z" stays whole because the dash needs whitespace on both
        // sides.
        Regex("""^(.+?)\s+[-–—]\s+(.+)$""").find(clean)?.let {
            return it.groupValues[1].trim() to it.groupValues[2].trim()
        }
        // Fallback artist: "Band - Topic" becomes "Band", and an empty uploader becomes "YouTube";
        // the cleaned name stays the title.
        return uploader.removeSuffix(" - Topic").trim()
            .ifEmpty { "YouTube" } to clean
    }

    /**
     * Downloads + remuxes + tags + publishes. [progress] is called on the
     * calling thread.
     */
    fun download(
        ctx: Context,
        info: Info,
        title: String,
        artist: String,
        progress: (stage: String, done: Long, total: Long) -> Unit,
    ): Saved {
        // nanoTime in the names keeps simultaneous downloads from sharing cache files.
        val raw = File(ctx.cacheDir, "yt-${System.nanoTime()}.part")
        val out = File(ctx.cacheDir, "yt-${System.nanoTime()}.m4a")
        try {
            fetch(info.audio.content, raw) { d, t -> progress("download", d, t) }

            // The "save" stage reports 0 of 0 because remuxing, tagging and publishing give no
            // byte progress.
            progress("save", 0, 0)
            // The container follows the stream format: M4A goes into MPEG-4, every other format
            // into Ogg.
            val aac = info.audio.format == MediaFormat.M4A
            remux(
                raw, out,
                if (aac) MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4 else MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG,
            )
            // Held in memory because Mp4Tagger takes and returns a byte array.
            var bytes = out.readBytes()
            // Only the «.m4a» gets tags and a cover.
            if (aac) {
                // Cropped to a square; if that fails, the track goes without a cover.
                val cover = bestCover(info)?.let { picture ->
                    runCatching { squareJpeg(picture) }.getOrNull()
                }
                // Tags and the optional cover are written into the in-memory bytes; a null cover
                // leaves the track without artwork.
                bytes = Mp4Tagger.write(
                    bytes,
                    Id3Writer.Edit(title, artist, title, null, null, null, cover),
                )
            }
            // Extension and MIME type always match the container chosen above.
            return publish(
                ctx, bytes, title, artist,
                if (aac) "m4a" else "ogg",
                if (aac) "audio/mp4" else "audio/ogg",
            )
        } finally {
            // Runs on success and failure alike, so no cache file outlives the call.
            raw.delete()
            out.delete()
        }
    }

    /** Downloads the stream in 1 MiB ranges. */
    private fun fetch(url: String, out: File, progress: (Long, Long) -> Unit) {
        val ua = when {
            // Each streaming client's URL is requested with that client's own User-Agent, and any
            // other URL gets the shared desktop one.
            YoutubeParsingHelper.isAndroidStreamingUrl(url) -> YoutubeParsingHelper.getAndroidUserAgent(null)
            YoutubeParsingHelper.isIosStreamingUrl(url) -> YoutubeParsingHelper.getIosUserAgent(null)
            YoutubeParsingHelper.isVisionOsStreamingUrl(url) -> YoutubeParsingHelper.getVisionOsUserAgent(null)
            else -> HttpDownloader.USER_AGENT
        }
        // URLs from the web players additionally get Origin and Referer headers.
        val web = YoutubeParsingHelper.isWebStreamingUrl(url) ||
            YoutubeParsingHelper.isWebEmbeddedPlayerStreamingUrl(url)
        val chunk = 1024 * 1024
        var done = 0L
        // -1 means the size is still unknown, which also forces at least one request.
        var total = -1L
        out.outputStream().use { stream ->
            while (total < 0 || done < total) {
                val conn = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 30_000
                    setRequestProperty("User-Agent", ua)
                    // Range ends are inclusive: the first request asks for bytes=0-1048575 and the
                    // next for bytes=1048576-2097151.
                    setRequestProperty("Range", "bytes=$done-${done + chunk - 1}")
                    if (web) {
                        setRequestProperty("Origin", "https://www.youtube.com")
                        setRequestProperty("Referer", "https://www.youtube.com/")
                    }
                }
                try {
                    val code = conn.responseCode
                    if (code != 200 && code != 206) {
                        error(Lang.t("YouTube ответил $code", "YouTube responded $code"))
                    }
                    // A 200 gives the whole length directly; for a 206, "bytes 0-1048575/5000000"
                    // gives a total of 5000000, and a missing or unparsable header leaves total
                    // unchanged.
                    if (code == 200) total = conn.contentLengthLong
                    else conn.getHeaderField("Content-Range")
                        ?.substringAfter('/')?.toLongOrNull()?.let { total = it }
                    // copyTo appends the chunk to the file and returns how many bytes it copied.
                    val n = conn.inputStream.use { it.copyTo(stream) }
                    // An empty body ends the loop, so an unknown total cannot cause endless
                    // requests.
                    if (n == 0L) break
                    done += n
                    progress(done, total)
                    // A 200 means the server ignored Range and sent the whole file in one
                    // response.
                    if (code == 200) break
                } finally {
                    conn.disconnect()
                }
            }
        }
        // Checked only when a size is known: with a reported total of 5000000 and a stream that
        // stops at 3000000, this fails.
        if (total > 0 && done < total) {
            error(Lang.t("Загрузка оборвалась", "The download was interrupted"))
        }
    }

    /**
     * Copies the first audio track of [src] into [dst] with the muxer
     * output [format], without re-encoding.
     */
    private fun remux(src: File, dst: File, format: Int) {
        val ex = MediaExtractor().apply { setDataSource(src.path) }
        // The first track whose MIME type starts with "audio/" is used, and any video track is
        // skipped.
        val track = (0 until ex.trackCount).firstOrNull {
            ex.getTrackFormat(it).getString(android.media.MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        } ?: error(Lang.t("В файле нет звука", "The file has no audio"))
        ex.selectTrack(track)

        val mux = MediaMuxer(dst.path, format)
        try {
            // The source track format is passed unchanged, so samples are copied as they are, not
            // re-encoded.
            val idx = mux.addTrack(ex.getTrackFormat(track))
            mux.start()
            // Each sample is read at offset 0 into this 1 MiB buffer, which must fit the largest
            // single sample.
            val buf = java.nio.ByteBuffer.allocate(1024 * 1024)
            val meta = MediaCodec.BufferInfo()
            while (true) {
                val size = ex.readSampleData(buf, 0)
                // A negative size marks the end of the samples.
                if (size < 0) break
                // The extractor's sync flag carries over as the muxer's key-frame flag.
                meta.set(0, size, ex.sampleTime,
                    if (ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0)
                        MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                mux.writeSampleData(idx, buf, meta)
                ex.advance()
            }
            // stop finalizes the container and is reached only after every sample is written,
            // while release in finally runs on every path.
            mux.stop()
        } finally {
            mux.release()
            ex.release()
        }
    }

    /**
     * The best available cover: the largest of YouTube's fixed-size JPEGs
     * that is wider than 200 px.
     */
    private fun bestCover(info: Info): ByteArray? {
        // Sizes are tried largest first; a missing size makes get throw, which runCatching turns
        // into a skip.
        for (size in listOf("maxresdefault", "sddefault", "hqdefault")) {
            val bytes = runCatching {
                get("https://i.ytimg.com/vi/${info.id}/$size.jpg")
            }.getOrNull() ?: continue
            // Bounds-only decoding reads the dimensions without building a bitmap; for undecodable
            // bytes the width is not above 200, so that size is passed over.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bounds.outWidth > 200) return bytes
        }
        // Otherwise the thumbnail from the video's details.
        return info.thumbnail?.let { runCatching { get(it) }.getOrNull() }
    }

    private fun get(url: String): ByteArray {
        val conn = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
            setRequestProperty("User-Agent", HttpDownloader.USER_AGENT)
        }
        try {
            // Any status other than 200 throws, and every caller here wraps get in runCatching.
            check(conn.responseCode == 200) { "HTTP ${conn.responseCode}" }
            return conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }

    /** Center-crops the picture to a square JPEG. */
    private fun squareJpeg(bytes: ByteArray): ByteArray {
        // Bytes that cannot be decoded are returned unchanged.
        val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return bytes
        val side = minOf(src.width, src.height)
        // For 1280×720 the side is 720, and the crop starts at x 280 and y 0.
        val cropped = Bitmap.createBitmap(
            src, (src.width - side) / 2, (src.height - side) / 2, side, side)
        val out = ByteArrayOutputStream()
        cropped.compress(Bitmap.CompressFormat.JPEG, 92, out)
        return out.toByteArray()
    }

    /** Writes [bytes] into «Music/Amber» through MediaStore, pending until written. */
    private fun publish(
        ctx: Context, bytes: ByteArray, title: String, artist: String,
        ext: String, mime: String,
    ): Saved {
        val resolver = ctx.contentResolver
        // Characters not allowed in file names become "_" and the result is cut to 120 characters,
        // so "AC/DC - Back" becomes "AC_DC - Back".
        val base = "$artist - $title"
            .replace(Regex("""[\\/:*?"<>|]"""), "_")
            .take(120)
        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, "$base.$ext")
            put(MediaStore.Audio.Media.MIME_TYPE, mime)
            put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/Amber")
            put(MediaStore.Audio.Media.TITLE, title)
            put(MediaStore.Audio.Media.ARTIST, artist)
            put(MediaStore.Audio.Media.IS_MUSIC, 1)
            // The pending flag hides the entry from other apps until the write below finishes and
            // clears it.
            put(MediaStore.Audio.Media.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Audio.Media.getContentUri("external_primary"), values)
            ?: error(Lang.t("Не удалось создать файл в «Музыке»", "Couldn't create a file in “Music”"))
        try {
            resolver.openOutputStream(uri, "w")?.use { it.write(bytes) }
                ?: error(Lang.t("Не удалось записать файл", "Couldn't write the file"))
            resolver.update(uri, ContentValues().apply {
                put(MediaStore.Audio.Media.IS_PENDING, 0)
            }, null, null)
        } catch (e: Exception) {
            // On any failure while writing, the half-made entry is deleted and the error is
            // rethrown.
            resolver.delete(uri, null, null)
            throw e
        }

        var path = ""
        var name = "$base.$ext"
        // The stored path and name are read back because the provider can save a different name
        // than the one requested.
        resolver.query(
            uri,
            arrayOf(MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME),
            null, null, null,
        )?.use { c ->
            if (c.moveToFirst()) {
                path = c.getString(0) ?: ""
                name = c.getString(1) ?: name
            }
        }
        return Saved(uri, path, name)
    }

    /** Just enough HTTP for the extractor. */
    private object HttpDownloader : Downloader() {
        /**
         * Sent on every extractor request and on cover downloads in get.
         */
        const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:140.0) Gecko/20100101 Firefox/140.0"

        /**
         * Bridges the extractor's Request to HttpURLConnection and hands back its Response.
         */
        override fun execute(request: Request): Response {
            val conn = (java.net.URL(request.url()).openConnection() as java.net.HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 30_000
                requestMethod = request.httpMethod()
                setRequestProperty("User-Agent", USER_AGENT)
                // Headers with no values are skipped; otherwise the first value replaces any
                // existing one and the rest are added alongside it.
                for ((name, values) in request.headers()) {
                    if (values.isEmpty()) continue
                    setRequestProperty(name, values.first())
                    for (extra in values.drop(1)) addRequestProperty(name, extra)
                }
                // doOutput is set before the body is written, and only requests that carry data
                // send one.
                request.dataToSend()?.let {
                    doOutput = true
                    outputStream.use { out -> out.write(it) }
                }
            }
            try {
                val code = conn.responseCode
                // A 429 becomes a ReCaptchaException so that errorText can report it as a robot
                // check.
                if (code == 429) {
                    throw ReCaptchaException(
                        Lang.t("YouTube просит пройти проверку «я не робот»", "YouTube asks for an “I'm not a robot” check"),
                        request.url(),
                    )
                }
                // Error responses are read from errorStream; either stream can be null, which
                // leaves body null.
                val stream = if (code >= 400) conn.errorStream else conn.inputStream
                val body = stream?.use { it.readBytes().toString(Charsets.UTF_8) }
                // The null key is dropped because HttpURLConnection files the status line under a
                // null header name.
                return Response(
                    code,
                    conn.responseMessage,
                    conn.headerFields.filterKeys { it != null },
                    body,
                    conn.url.toString(),
                )
            } finally {
                conn.disconnect()
            }
        }
    }
}
