package app.syrodor.player.analysis

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.BatteryManager
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import app.syrodor.player.db.Database
import app.syrodor.player.playback.Loudness
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingDeque
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.tan

// One sequential background worker. Analysis runs on the device.
class Analyzer(private val ctx: Context, private val onProgress: (Int, Int, String) -> Unit) {
    private val queue = LinkedBlockingDeque<Task>()
    private val known = HashSet<String>()
    private var done = 0
    private var total = 0

    // Set by the UI layer. Non-urgent tasks only run while this is true or
    // the device is charging. Urgent tasks (the track the user is actually
    // looking at) ignore the gate.
    @Volatile
    var uiVisible = false

    /**
     * A daemon thread does not keep the process alive; minimum priority keeps playback first.
     */
    private val worker = Thread({ loop() }, "syrodor-analyzer")
        .apply { isDaemon = true; priority = Thread.MIN_PRIORITY; start() }

    class Result(val lufs: Double?, val peakDb: Double, val introMs: Long, val outroMs: Long,
                 val waveform: ByteArray, val energy: Double, val bpm: Double?)
    private data class Task(val key: String, val urgent: Boolean)

    // Urgent = the track you clicked: jump it to the front so its waveform
    // appears before the rest of the queue.
    fun enqueue(keys: List<String>, urgent: Boolean) = synchronized(known) {
        for (k in keys) {
            if (urgent) {
                // Task is a data class, so this removes the pending non-urgent entry for the same
                // key, and the key is not analyzed twice.
                queue.remove(Task(k, false))
                queue.addFirst(Task(k, true))
                known.add(k)
            } else if (known.add(k)) {
                queue.addLast(Task(k, false))
            }
        }
        // Progress total counts finished tasks plus whatever is still queued, so it grows when new
        // keys arrive mid-run.
        total = done + queue.size
    }

    // Charging or full, per the sticky battery broadcast; no broadcast
    // counts as not charging.
    private fun charging(): Boolean {
        // A null receiver only reads the sticky battery intent and registers nothing.
        val i = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return false
        val s = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        return s == BatteryManager.BATTERY_STATUS_CHARGING || s == BatteryManager.BATTERY_STATUS_FULL
    }

    private fun loop() {
        while (true) {
            val task = queue.take()
            // Background analysis only runs while the UI is in front OR the
            // phone has power. Urgent = what the user clicked, always runs.
            if (!task.urgent && !uiVisible && !charging()) {
                // Put back at the head, the skipped task keeps its place; the gate is checked
                // again after 30 s, or as soon as an urgent task is put in front of it.
                queue.addFirst(task)           // it stays next in line
                for (i in 0 until 300) { if (queue.peekFirst()?.urgent == true) break; Thread.sleep(100) }
                continue
            }
            try { analyzeKey(task.key) } catch (t: Throwable) { Log.w(TAG, "failed ${task.key}", t) }
            // Dropping the key from known lets a later non-urgent enqueue of the same key queue it
            // again.
            synchronized(known) { known.remove(task.key); done++; total = done + queue.size }
            onProgress(done, total, task.key)
        }
    }

    private fun analyzeKey(key: String) {
        val row = Database.query("SELECT uri FROM tracks WHERE key = ?", listOf(key)).rows
            .firstOrNull() ?: return
        // A failed or non-audio decode writes no analysis row.
        val r = analyze(Uri.parse(row[0] as String)) ?: return
        val wave = Base64.encodeToString(r.waveform, Base64.NO_WRAP)
        Database.execute(
            """INSERT OR REPLACE INTO analysis (key, lufs, true_peak_db, intro_silence_ms, outro_silence_ms, waveform, energy, bpm, analyzed_at, wave_v)
               VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
            listOf(key, r.lufs, r.peakDb, r.introMs, r.outroMs, wave, r.energy, r.bpm,
                   System.currentTimeMillis(), 2)
        )
        Loudness.update(key, r.lufs, r.introMs, r.outroMs)
    }

    // K-weighting biquads computed at the live sample rate: high shelf then
    // RLB high-pass.
    private fun kFilter(fs: Double): Pair<Biquad, Biquad> {
        var f0 = 1681.974450955533
        val g = 3.999843853973347
        var q = 0.7071752369554196
        // tan prewarps the cutoff for the bilinear transform, so the curves hold at any sample
        // rate.
        var k = tan(PI * f0 / fs)
        val vh = 10.0.pow(g / 20.0)
        val vb = vh.pow(0.4996667741545416)
        var a0 = 1 + k / q + k * k
        val pre = Biquad((vh + vb * k / q + k * k) / a0, 2 * (k * k - vh) / a0,
                         (vh - vb * k / q + k * k) / a0, 2 * (k * k - 1) / a0, (1 - k / q + k * k) / a0)
        f0 = 38.13547087602444; q = 0.5003270373238773
        k = tan(PI * f0 / fs)
        a0 = 1 + k / q + k * k
        val rlb = Biquad(1.0, -2.0, 1.0, 2 * (k * k - 1) / a0, (1 - k / q + k * k) / a0)
        return pre to rlb
    }

    private class Biquad(val b0: Double, val b1: Double, val b2: Double, val a1: Double, val a2: Double) {
        var z1 = 0.0; var z2 = 0.0
        fun process(x: Double): Double {
            // Transposed direct form II: z1 and z2 carry state across calls and across buffers.
            val y = b0 * x + z1
            z1 = b1 * x - a1 * y + z2
            z2 = b2 * x - a2 * y
            return y
        }
    }

    fun analyze(uri: Uri): Result? {
        val ex = MediaExtractor()
        var codec: MediaCodec? = null
        return try {
            ex.setDataSource(ctx, uri, null)
            val track = (0 until ex.trackCount)
                .firstOrNull { ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
                ?: return null
            ex.selectTrack(track)
            val inFmt = ex.getTrackFormat(track)
            val mime = inFmt.getString(MediaFormat.KEY_MIME)!!
            var sampleRate = inFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = inFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var floatPcm = false
            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(inFmt, null, null, 0)
            codec.start()

            // State for the streaming passes; rebuilt whenever the decoder
            // reports a (different) output format.
            var filters = Array(maxOf(1, channels)) { kFilter(sampleRate.toDouble()) }
            // 100 ms blocks, for example 4800 frames at 48000 Hz.
            var blockLen = sampleRate / 10
            val blocks = ArrayList<Double>()
            var acc = 0.0; var accN = 0
            var peak = 0.0
            // Intro/outro silence: find FIRST and LAST frames above a -50 dBFS
            // threshold.
            val linThreshold = 10.0.pow(-2.5)
            var firstLoud = -1L; var lastLoud = -1L
            var frame = 0L
            val env = ArrayList<Float>() // sparse envelope for tempo (10ms steps)
            // Loudness envelope from the same decoded samples: per 10 ms
            // window, the peak and the mean-square of the channel-averaged
            // raw signal.
            val envSq = ArrayList<Double>()
            var envSqAcc = 0.0; var envMax = 0.0; var envN = 0
            // 10 ms windows, for example 480 frames at 48000 Hz.
            var envLen = sampleRate / 100
            // Whole-file mean-square of the unweighted samples, for energy.
            var sumSq = 0.0; var sqN = 0L
            val info = MediaCodec.BufferInfo()
            var inputDone = false; var outputDone = false
            while (!outputDone) {
                waitHold()   // pauses while holdUntil lies in the future
                if (!inputDone) {
                    val idx = codec.dequeueInputBuffer(10_000)
                    if (idx >= 0) {
                        val buf = codec.getInputBuffer(idx)!!
                        val n = ex.readSampleData(buf, 0)
                        // A negative read means the extractor is exhausted; end of stream is
                        // signalled through an empty input buffer.
                        if (n < 0) { codec.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true }
                        else { codec.queueInputBuffer(idx, 0, n, ex.sampleTime, 0); ex.advance() }
                    }
                }
                val out = codec.dequeueOutputBuffer(info, 10_000)
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val f = codec.outputFormat
                    sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    floatPcm = f.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                        f.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                    // New filters start with zeroed state, and block and window lengths follow the
                    // new rate.
                    filters = Array(maxOf(1, channels)) { kFilter(sampleRate.toDouble()) }
                    blockLen = sampleRate / 10
                    envLen = sampleRate / 100
                } else if (out >= 0) {
                    val buf = codec.getOutputBuffer(out)!!
                    buf.position(info.offset); buf.limit(info.offset + info.size)
                    val slice = buf.slice().order(ByteOrder.nativeOrder())
                    // Float PCM uses 4 bytes per sample, 16-bit PCM uses 2.
                    val totalSamples = if (floatPcm) info.size / 4 else info.size / 2
                    val frames = totalSamples / maxOf(1, channels)
                    val fb = if (floatPcm) slice.asFloatBuffer() else null
                    val sb = if (!floatPcm) slice.asShortBuffer() else null
                    for (i in 0 until frames) {
                        var framePeak = 0.0
                        var frameHi = 0.0
                        var frameRaw = 0.0
                        for (c in 0 until channels) {
                            val idx = i * channels + c
                            // Dividing by 32768 maps 16-bit samples into [-1, 1).
                            val v = if (fb != null) fb.get(idx).toDouble() else sb!!.get(idx) / 32768.0
                            val a = abs(v)
                            if (a > framePeak) framePeak = a
                            // Only the first two channels are K-weighted into loudness; every
                            // channel still counts toward peak, energy and the waveform.
                            if (c < 2) { val (pre, rlb) = filters[c]; val y = rlb.process(pre.process(v)); frameHi += y * y }
                            sumSq += v * v
                            frameRaw += v * v
                            sqN++
                        }
                        // Loudness blocks (gating applied after the full pass).
                        acc += frameHi
                        accN++
                        if (accN >= blockLen) { blocks.add(acc / accN); acc = 0.0; accN = 0 }
                        // Silence edges at -50 dBFS.
                        if (framePeak > peak) peak = framePeak
                        if (framePeak > linThreshold) {
                            if (firstLoud < 0) firstLoud = frame
                            lastLoud = frame
                        }
                        // Tempo envelope: peak amplitude per 10ms.
                        if (framePeak > envMax) envMax = framePeak
                        // Waveform envelope: raw mean-square per 10 ms.
                        envSqAcc += frameRaw / maxOf(1, channels)
                        envN++
                        if (envN >= envLen) {
                            env.add(envMax.toFloat())
                            envSq.add(envSqAcc / envN)
                            envSqAcc = 0.0; envMax = 0.0; envN = 0
                        }
                        frame++
                    }
                    codec.releaseOutputBuffer(out, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                }
            }

            // EBU R128: 400ms blocks at 75% overlap = the same 100 ms
            // decimation; gate block = mean of 4 consecutive steps.
            val steps = ArrayList<Double>()
            // With fewer than four 100 ms blocks this range is empty and lufs stays null.
            for (i in 0..blocks.size - 4)
                steps.add((blocks[i] + blocks[i + 1] + blocks[i + 2] + blocks[i + 3]) / 4)
            fun lufsOf(ms: Double) = -0.691 + 10 * log10(ms)
            // it > 0 keeps log10 away from zero; -70 LUFS is the absolute gate.
            val aboveAbs = steps.filter { it > 0 && lufsOf(it) > -70.0 }
            val lufs = if (aboveAbs.isEmpty()) null else run {
                // The relative gate sits 10 LU below the loudness of the absolutely gated mean.
                val rel = lufsOf(aboveAbs.average()) - 10
                val g = aboveAbs.filter { lufsOf(it) > rel }
                if (g.isEmpty()) null else lufsOf(g.average())
            }

            val msPerFrame = 1000.0 / sampleRate
            // A file that is loud from frame 0, or never loud (-1), gets 0. For example, firstLoud
            // 22050 at 44100 Hz gives 500 ms.
            val intro = if (firstLoud > 0) (firstLoud * msPerFrame).toLong() else 0L
            // Counts the frames after the last loud one, so lastLoud = -1 yields 0.
            val outro = if (lastLoud in 0 until frame) ((frame - 1 - lastLoud) * msPerFrame).toLong() else 0L
            val wave = waveFromMeanSquares(envSq)
            // The 1e-12 floor keeps log10 finite on digital silence.
            val avgDb = if (sqN > 0) 10 * log10(sumSq / sqN + 1e-12) else -90.0
            // Maps -30 dB to 0 and -5 dB to 1, so -17.5 dB gives 0.5.
            val energy = ((avgDb + 30.0) / 25.0).coerceIn(0.0, 1.0)
            Result(lufs, if (peak > 0) 20 * log10(peak) else -90.0, intro, outro, wave, energy, estimateBpm(env))
        } catch (t: Throwable) {
            Log.w(TAG, "decode failed $uri", t)
            null
        } finally {
            // stop can throw when the codec never started; release must still run.
            runCatching { codec?.stop() }
            codec?.release()
            ex.release()
        }
    }

    /**
     * Index is floor(size * q) clamped to the last element, for example 995 of 1000 at q = 0.995.
     */
    private fun percentile(sorted: DoubleArray, q: Double): Double =
        sorted[minOf(sorted.size - 1, (sorted.size * q).toInt())]

    // RMS (dB) of 1000 equal slices, normalized with outlier rejection — an
    // absolute scale would be flat (compression) or silently cropped.
    private fun waveFromMeanSquares(meanSq: List<Double>): ByteArray {
        val out = ByteArray(WAVEFORM_POINTS)
        val n = meanSq.size; if (n == 0) return out
        val rms = DoubleArray(WAVEFORM_POINTS)
        for (i in 0 until WAVEFORM_POINTS) {
            // With n < 1000 several points share a source window, for example n = 500 gives points
            // 0 and 1 both window 0.
            val from = (i.toLong() * n / WAVEFORM_POINTS).toInt()
            // Each point covers at least one window, and minOf below keeps the end inside the
            // list.
            val to = maxOf(from + 1, (((i + 1).toLong() * n / WAVEFORM_POINTS)).toInt())
            var acc = 0.0; var c = 0
            for (j in from until minOf(to, n)) { acc += meanSq[j]; c++ }
            rms[i] = 10 * log10((if (c > 0) acc / c else 0.0) + 1e-12)
        }
        val sorted = rms.sortedArray()
        // The 99.5th percentile rather than the max, so one spike does not flatten the rest.
        val high = percentile(sorted, 0.995)
        // low is at least 12 dB under high, so the range below is never zero.
        val low = minOf(percentile(sorted, 0.25), high - 12)
        for (i in 0 until WAVEFORM_POINTS) {
            val t = (rms[i] - low) / (high - low)
            // Above low, values map to 0.12..1.0. Below it they fall 0.09 per 20 dB to a 0.03
            // floor, so low - 20 dB gives 0.03.
            val v = if (t >= 0) 0.12 + 0.88 * minOf(1.0, t) else maxOf(0.03, 0.12 + 0.09 * (rms[i] - low) / 20)
            // 0..255 is stored in a signed byte, and readers must mask with 0xFF.
            out[i] = Math.round(255 * v).toInt().coerceIn(0, 255).toByte()
        }
        return out
    }

    // Autocorrelation of the half-wave rectified envelope rise: the lag with
    // the strongest self-similarity ⇔ the dominant beat period.
    private fun estimateBpm(env: List<Float>): Double? {
        // 1500 steps of 10 ms is 15 s.
        if (env.size < 1500) return null // need ~15s of signal
        val start = env.size / 4 // skip intros; grab ~60s from the body
        // At most 6000 steps, which is 60 s.
        val n = minOf(6000, env.size - start)
        val flux = DoubleArray(n)
        // flux[0] stays 0 and only rises in the envelope count.
        for (i in 1 until n) flux[i] = maxOf(0f, env[start + i] - env[start + i - 1]).toDouble()
        val mean = flux.average()
        for (i in flux.indices) flux[i] -= mean
        var bestLag = 0; var bestScore = 0.0
        // Lag 33 gives about 181.8 BPM and lag 86 about 69.8 BPM.
        for (lag in 33 until 87) { // 10ms steps ⇒ 33..86 lags ≈ 70..182 BPM
            var s = 0.0
            for (i in lag until n) s += flux[i] * flux[i - lag]
            if (s > bestScore) { bestScore = s; bestLag = lag }
        }
        // bestScore starts at 0, so only a positive correlation yields a tempo.
        if (bestLag == 0) return null
        // 60000 ms per minute over 10 ms steps, for example lag 50 gives 120 BPM.
        return 6000.0 / bestLag // lag steps are 10 ms
    }

    companion object {
        // Decoding pauses until SystemClock.elapsedRealtime() passes this.
        @Volatile var holdUntil = 0L
        private fun waitHold() {
            while (SystemClock.elapsedRealtime() < holdUntil) Thread.sleep(100)
        }

        private const val WAVEFORM_POINTS = 1000
        private const val TAG = "Analyzer"
    }
}
