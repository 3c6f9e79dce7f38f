package app.syrodor.player.host

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import androidx.media3.common.util.MediaFormatUtil
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Mp4Muxer
import androidx.media3.muxer.Muxer
import androidx.media3.muxer.OggMuxer
import java.io.FileOutputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the device's MediaMuxer (Robolectric's writes the bare samples with no container):
 * writes a real MP4 or Ogg file through media3's Mp4Muxer and OggMuxer. Only the members
 * YouTube.remux calls.
 */
@Implements(MediaMuxer::class)
class DeviceMediaMuxer {
    private lateinit var muxer: Muxer

    @Implementation
    fun __constructor__(path: String, format: Int) {
        val out = FileOutputStream(path)
        muxer = if (format == MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG) OggMuxer.Builder(out.channel).build()
            else Mp4Muxer.Builder(out).build()
    }

    @Implementation fun addTrack(format: MediaFormat): Int = muxer.addTrack(MediaFormatUtil.createFormatFromMediaFormat(format))

    @Implementation fun start() {}

    @Implementation
    fun writeSampleData(track: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        buffer.limit(info.offset + info.size).position(info.offset)
        muxer.writeSampleData(track, buffer, BufferInfo(info.presentationTimeUs, info.size, info.flags))
    }

    @Implementation fun stop() = muxer.close()

    @Implementation fun release() {}
}
