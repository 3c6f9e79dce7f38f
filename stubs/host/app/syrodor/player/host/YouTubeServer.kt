package app.syrodor.player.host

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Mp4Muxer
import androidx.media3.muxer.SeekableMuxerOutput
import androidx.media3.muxer.WebmMuxer
import com.sun.net.httpserver.HttpExchange
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for YouTube (127.0.0.1 only), on the port of the address the JVM setting newpipe.base
 * names. `/info?id=<id>` answers the JSON the NewPipe replacement reads (StreamInfo.java): title,
 * uploader, duration, thumbnails and audio streams in two formats (M4A and WebM Opus; an id that
 * starts with "opus" has only the latter), or 429 for an id that starts with "429". `/audio/<id>.m4a`
 * and `.webm` serve the stream's bytes with Range (206 and Content-Range); `?full` ignores Range
 * (200), `?cut` ends the bytes halfway while giving the whole length. `/vi/<id>/<w>x<h>.jpg` is a
 * JPEG of that size. The audio files are made with media3's muxers from generated AAC and Opus
 * packets.
 */
class YouTubeServer : HttpStandIn(URI(System.getProperty("newpipe.base")).port) {
    /** The Range header of each audio request, in order. */
    val ranges = CopyOnWriteArrayList<String?>()

    init {
        route("/info") { ex ->
            val id = ex.requestURI.query.substringAfter("id=")
            if (id.startsWith("429")) return@route ex.reply(429, "")
            val audio = JSONArray()
            if (!id.startsWith("opus")) audio.put(stream("$base/audio/$id.m4a?c=ANDROID", "M4A", 128))
            audio.put(stream("$base/audio/$id.webm?c=WEB", "WEBMA_OPUS", 160))
            ex.reply(200, JSONObject().put("id", id).put("title", "Artist - Title (Official Video)")
                .put("uploader", "Artist VEVO").put("duration", 215)
                .put("thumbnails", JSONArray().put(thumb("vi/$id/120x90.jpg")).put(thumb("vi_webp/$id/1280x720.webp"))
                    .put(thumb("vi/$id/480x360.jpg")))
                .put("audio", audio).toString())
        }
        route("/audio/") { ex -> serve(ex, if (ex.requestURI.path.endsWith(".m4a")) m4a else webm) }
        route("/vi/") { ex ->
            val (w, h) = Regex("""(\d+)x(\d+)""").find(ex.requestURI.path)!!.destructured
            val out = ByteArrayOutputStream()
            ImageIO.write(BufferedImage(w.toInt(), h.toInt(), BufferedImage.TYPE_INT_RGB), "jpg", out)
            ex.reply(200, out.toByteArray(), "image/jpeg")
        }
    }

    private fun stream(url: String, format: String, kbps: Int) = JSONObject().put("url", url).put("format", format)
        .put("bitrate", kbps).put("trackType", "ORIGINAL").put("delivery", "PROGRESSIVE_HTTP")

    private fun thumb(path: String): JSONObject {
        val (w, h) = Regex("""(\d+)x(\d+)""").find(path)!!.destructured
        return JSONObject().put("url", "$base/$path").put("width", w.toInt()).put("height", h.toInt())
    }

    private fun serve(ex: HttpExchange, file: ByteArray) {
        val query = ex.requestURI.query.orEmpty()
        val range = ex.requestHeaders.getFirst("Range").also { ranges += it }
        val m = Regex("""bytes=(\d+)-(\d+)""").find(range.orEmpty())
        if (m == null || "full" in query) return ex.reply(200, file, "audio/*")
        val bytes = if ("cut" in query) file.copyOf(file.size / 2) else file
        val from = m.groupValues[1].toInt()
        val part = if (from >= bytes.size) ByteArray(0) else bytes.copyOfRange(from, minOf(m.groupValues[2].toInt() + 1, bytes.size))
        ex.responseHeaders.add("Content-Range", "bytes $from-${from + part.size - 1}/${file.size}")
        ex.reply(206, part, "audio/*")
    }

    companion object {
        /** 3000 AAC frames of 700 bytes: about 2 MiB, so a download takes three ranges. */
        val m4a by lazy {
            mux(".m4a", Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setSampleRate(44100)
                .setChannelCount(2).setInitializationData(listOf(byteArrayOf(0x12, 0x10))).build(), 3000, 23_220) {
                Random(it).nextBytes(700)
            }
        }

        /** Opus packets of 20 ms (TOC byte 0xF8: CELT fullband, one mono frame). */
        val webm by lazy {
            val head = "OpusHead".toByteArray() + byteArrayOf(1, 1, 0x38, 0x01, 0x80.toByte(), 0xBB.toByte(), 0, 0, 0, 0, 0)
            mux(".webm", Format.Builder().setSampleMimeType(MimeTypes.AUDIO_OPUS).setSampleRate(48000).setLanguage("und")
                .setChannelCount(1).setInitializationData(listOf(head)).build(), 3000, 20_000) {
                byteArrayOf(0xF8.toByte()) + Random(it).nextBytes(160)
            }
        }

        private fun mux(ext: String, format: Format, frames: Int, frameUs: Long, packet: (Int) -> ByteArray): ByteArray {
            val f = File.createTempFile("youtube-stand-in", ext)
            val muxer = if (ext == ".m4a") Mp4Muxer.Builder(f.outputStream()).build()
                else WebmMuxer.Builder(SeekableMuxerOutput.of(f.path)).build()
            val track = muxer.addTrack(format)
            for (i in 0 until frames) {
                val p = packet(i)
                muxer.writeSampleData(track, ByteBuffer.wrap(p), BufferInfo(i * frameUs, p.size, C.BUFFER_FLAG_KEY_FRAME))
            }
            muxer.close()
            return f.readBytes().also { f.delete() }
        }
    }
}
