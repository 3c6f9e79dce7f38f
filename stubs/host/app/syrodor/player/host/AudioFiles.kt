// Stand-in for the device's music files and its media framework (stubs/): writes 16-bit PCM WAV
// files and registers each one, with a PCM decoder, where Robolectric's MediaExtractor and
// MediaCodec look for them, as a device holds the file and a decoder for it.
package app.syrodor.player.host

import android.content.Context
import android.media.AudioFormat
import android.media.MediaFormat
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

object AudioFiles {
    private const val RATE = 44100

    /** Stereo sine of [hz] at half scale for [seconds], with [silenceMs] of silence at each end. */
    fun makeWav(ctx: Context, name: String, seconds: Double, hz: Double, silenceMs: Int = 0): Uri {
        val edge = RATE * silenceMs / 1000
        val frames = (RATE * seconds).toInt()
        val pcm = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until frames) {
            val s = if (i < edge || i >= frames - edge) 0 else (16384 * sin(2 * PI * hz * i / RATE)).toInt()
            pcm.putShort(s.toShort()).putShort(s.toShort())
        }
        val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + frames * 4).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(2).putInt(RATE).putInt(RATE * 4).putShort(4).putShort(16)
            .put("data".toByteArray()).putInt(frames * 4)
        val file = File(ctx.filesDir, "music/$name").apply { parentFile!!.mkdirs() }
        file.writeBytes(head.array() + pcm.array())
        val uri = Uri.fromFile(file)
        val format = MediaFormat.createAudioFormat("audio/raw", RATE, 2)
            .apply { setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(ctx, uri, null), format, pcm.array())
        // PCM in, PCM out: the decoder a device has for raw audio.
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(16384, 16384) { i, o -> o.put(i) })
        return uri
    }
}
