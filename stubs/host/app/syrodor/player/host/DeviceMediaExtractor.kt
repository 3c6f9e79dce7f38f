/*
 * Demuxes a file given by path once, with media3's extractors, and keeps each track's format and
 * every sample in memory. It then serves the selected tracks' samples in file order through a
 * cursor. A source that is not a file, or that gives no tracks, is handed to Robolectric's shadow.
 */
package app.syrodor.player.host

import android.media.MediaExtractor
import android.media.MediaFormat
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.MediaFormatUtil
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor

/**
 * Stand-in for the device's MediaExtractor (Robolectric's serves only data registered beforehand):
 * demuxes a real file (MP4, WebM, Ogg, …) given by path with media3's extractors and keeps its
 * samples in memory. Only the members YouTube.remux calls; any other source is left to
 * Robolectric's shadow and its registered data.
 */
@Implements(MediaExtractor::class)
class DeviceMediaExtractor : ShadowMediaExtractor() {
    private class Sample(val track: Int, val timeUs: Long, val flags: Int, val data: ByteArray)
    private val formats = ArrayList<Format>()
    private val samples = ArrayList<Sample>()
    private val selected = HashSet<Int>()
    private var at = 0

    @Implementation
    override fun setDataSource(path: String) {
        if (!File(path).isFile) return super.setDataSource(path)
        val bytes = File(path).readBytes()
        fun input(from: Long): DefaultExtractorInput {
            var p = from.toInt()
            return DefaultExtractorInput(DataReader { b, off, len ->
                if (p >= bytes.size) C.RESULT_END_OF_INPUT
                else minOf(len, bytes.size - p).also { System.arraycopy(bytes, p, b, off, it); p += it }
            }, from, bytes.size.toLong())
        }
        val extractor = DefaultExtractorsFactory().createExtractors().first { it.sniff(input(0)) }
        extractor.init(object : ExtractorOutput {
            override fun track(id: Int, type: Int): TrackOutput = Track(formats.size).also { formats += Format.Builder().build() }
            override fun endTracks() {}
            override fun seekMap(seekMap: SeekMap) {}
        })
        val position = PositionHolder()
        var input = input(0)
        while (true) when (extractor.read(input, position)) {
            Extractor.RESULT_SEEK -> input = input(position.position)
            Extractor.RESULT_END_OF_INPUT -> break
        }
        extractor.release()
    }

    @Implementation override fun getTrackCount(): Int = if (formats.isEmpty()) super.getTrackCount() else formats.size

    @Implementation
    override fun getTrackFormat(index: Int): MediaFormat =
        if (formats.isEmpty()) super.getTrackFormat(index) else MediaFormatUtil.createMediaFormatFromFormat(formats[index])

    @Implementation
    override fun selectTrack(index: Int) = if (formats.isEmpty()) super.selectTrack(index) else { selected += index; skip() }

    @Implementation
    override fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        if (formats.isEmpty()) return super.readSampleData(buffer, offset)
        val s = samples.getOrNull(at) ?: return -1
        buffer.clear().position(offset)
        buffer.put(s.data).limit(offset + s.data.size).position(offset)
        return s.data.size
    }

    @Implementation fun getSampleTime(): Long = samples.getOrNull(at)?.timeUs ?: -1

    /** The key-frame flag is media3's C.BUFFER_FLAG_KEY_FRAME and MediaExtractor's SAMPLE_FLAG_SYNC alike. */
    @Implementation fun getSampleFlags(): Int = samples.getOrNull(at)?.let { it.flags and C.BUFFER_FLAG_KEY_FRAME } ?: -1

    @Implementation
    override fun advance(): Boolean = if (formats.isEmpty()) super.advance() else { at++; skip(); at < samples.size }

    /**
     * Does nothing in this stub, while MediaExtractor.release frees the extractor's resources; the
     * samples stay in memory.
     */
    @Implementation fun release() {}

    private fun skip() { while (at < samples.size && samples[at].track !in selected) at++ }

    private inner class Track(val index: Int) : TrackOutput {
        private val pending = ByteArrayOutputStream()

        override fun format(format: Format) { formats[index] = format }

        override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, part: Int): Int {
            val b = ByteArray(length)
            val n = input.read(b, 0, length)
            if (n == C.RESULT_END_OF_INPUT) return if (allowEndOfInput) n else throw EOFException()
            pending.write(b, 0, n)
            return n
        }

        override fun sampleData(data: ParsableByteArray, length: Int, part: Int) {
            pending.write(data.data, data.position, length)
            data.skipBytes(length)
        }

        /** The sample is the [size] bytes that end [offset] bytes before the newest data. */
        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
            val all = pending.toByteArray()
            val end = all.size - offset
            samples += Sample(index, timeUs, flags, all.copyOfRange(end - size, end))
            pending.reset()
            pending.write(all, end, offset)
        }
    }
}
