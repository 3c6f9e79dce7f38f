/*
 * Applies a gain ramp to 16-bit or float PCM, driven by whichever Plan is armed. armIn creates a
 * Clock and returns it; armOut takes that Clock, so an OUT plan reads played time that an IN plan
 * advances. Each queueInput call works out the gain at the end of the buffer with gainAt, then
 * ramps linearly to it from the previous buffer's end gain. onFlush restarts the clock and the
 * starting gain for IN and FADE_OUT plans.
 */
package app.syrodor.player.playback

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Плавное изменение громкости на переходах между треками. */
class Fader : BaseAudioProcessor() {

    /**
     * OUT only reads playedUs; IN and FADE_OUT advance their own clock and use processedUs.
     */
    enum class Role { IN, OUT, FADE_OUT }

    /** Счётчики обработанного и проигранного звука, в микросекундах. */
    class Clock {
        /**
         * processedUs grows with every queued buffer; playedUs grows only while playing is true.
         * Volatile lets a processor on another thread see these writes.
         */
        @Volatile var processedUs = 0L
        @Volatile var playedUs = 0L
        @Volatile var playing = false
    }

    /**
     * durUs is in microseconds. Type "overlay" selects the ducking shapes. Curve picks "linear",
     * "sCurve" or, for any other value, sine/cosine. Only an overlay OUT plan reads duck.
     */
    class Plan(
        val role: Role,
        val type: String,
        val curve: String,
        val durUs: Long,
        val duck: Float,
        val clock: Clock,
    )

    @Volatile var plan: Plan? = null
        private set

    /** Fade-out дошёл до тишины. */
    @Volatile var silent = false
        private set

    /**
     * Gain at the end of the previous buffer and the start of the next ramp, so gain has no jumps
     * at buffer boundaries.
     */
    private var lastGain = 1f

    /** IN-сторона; возвращает часы, которые затем передаются в armOut. */
    fun armIn(type: String, curve: String, durMs: Long, duck: Float): Clock {
        val clock = Clock()
        // Milliseconds become microseconds: 3000 ms gives 3_000_000.
        plan = Plan(Role.IN, type, curve, durMs * 1000, duck, clock)
        return clock
    }

    fun armOut(clock: Clock, type: String, curve: String, durMs: Long, duck: Float) {
        plan = Plan(Role.OUT, type, curve, durMs * 1000, duck, clock)
    }

    fun armFadeOut(durMs: Long) {
        // Reset so a new fade-out is not reported silent before it has run.
        silent = false
        // Type and curve are ignored here, since gainAt always uses a cosine for FADE_OUT.
        plan = Plan(Role.FADE_OUT, "fadeOutIn", "linear", durMs * 1000, 0f, Clock())
    }

    fun clear() { plan = null; silent = false }

    /**
     * Returning NOT_SET for other encodings leaves the processor inactive for that format.
     */
    override fun onConfigure(format: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat = when (format.encoding) {
        C.ENCODING_PCM_16BIT, C.ENCODING_PCM_FLOAT -> format
        else -> AudioProcessor.AudioFormat.NOT_SET // прочие кодировки не поддерживаем
    }

    override fun onFlush() {
        val p = plan ?: return
        // An OUT plan's clock is left alone because the IN side advances it.
        if (p.role == Role.IN || p.role == Role.FADE_OUT) {
            // Свежий поток: сбрасываем отсчёт и начальный гейн
            p.clock.processedUs = 0; p.clock.playedUs = 0; lastGain = gainAt(p, 0)
        }
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val remaining = inputBuffer.remaining()
        if (remaining == 0) return
        val fmt = inputAudioFormat
        // Example: 4096 bytes of stereo 16-bit is 1024 frames, which at 48000 Hz is 21333 µs after
        // integer division.
        val frames = remaining / fmt.bytesPerFrame
        val bufUs = frames * 1_000_000L / fmt.sampleRate
        val p = plan
        val gainEnd: Float
        if (p == null) { gainEnd = 1f }
        else {
            val c = p.clock
            when (p.role) {
                // OUT следует ровно за тем, что слушатель услышал, - по played
                Role.OUT -> { gainEnd = gainAt(p, c.playedUs) }
                else -> {
                    c.processedUs += bufUs; if (c.playing) c.playedUs += bufUs
                    gainEnd = gainAt(p, c.processedUs)
                    // Once the gain falls to 1e-4 or below, silent stays true until armFadeOut or
                    // clear.
                    if (p.role == Role.FADE_OUT && gainEnd <= 1e-4f) silent = true
                }
            }
        }
        val out = replaceOutputBuffer(remaining)
        val g0 = lastGain; lastGain = gainEnd
        // With unity gain at both ends, the bytes are copied unchanged.
        if (g0 == 1f && gainEnd == 1f) { out.put(inputBuffer); out.flip(); return } // без изменений - байт в байт
        // Samples are read in native order, the same order used for the output buffer's writes.
        inputBuffer.order(ByteOrder.nativeOrder())
        val ch = fmt.channelCount
        // Example: g0 = 1, gainEnd = 0.5 over 1000 frames gives step -0.0005. The last frame uses
        // 0.5005 and the next buffer starts at 0.5.
        val step = (gainEnd - g0) / frames
        var g = g0
        if (fmt.encoding == C.ENCODING_PCM_16BIT) {
            repeat(frames) {
                repeat(ch) {
                    // The clamp keeps the scaled value within short range before narrowing.
                    val s = (inputBuffer.short * g).toInt().coerceIn(-32768, 32767)
                    out.putShort(s.toShort())
                }
                g += step
            }
        } else {
            repeat(frames) { repeat(ch) { out.putFloat(inputBuffer.float * g) }; g += step }
        }
        // Copies any trailing bytes that don't fill a whole frame.
        while (inputBuffer.hasRemaining()) out.put(inputBuffer.get())
        out.flip()
    }

    private fun gainAt(p: Plan, us: Long): Float {
        // x is progress from 0 to 1. The floor of 1 µs prevents division by zero for a zero
        // duration. Example: 1.5 s into a 3 s plan gives 0.5.
        val x = (us.toDouble() / p.durUs.coerceAtLeast(1)).coerceIn(0.0, 1.0).toFloat()
        return when (p.role) {
            Role.OUT -> if (p.type == "overlay") overlayOut(x, p.duck) else curveOut(p.curve, x)
            // An overlay IN reaches full gain after the first 8% of the duration.
            Role.IN -> if (p.type == "overlay") min(1f, x / 0.08f) else curveIn(p.curve, x)
            Role.FADE_OUT -> cos(x * Math.PI / 2).toFloat()
        }
    }

    /**
     * The curves pair with curveOut: linear and sCurve sum to 1, and sine/cosine keeps constant
     * power.
     */
    private fun curveIn(c: String, t: Float) = when (c) {
        "linear" -> t; "sCurve" -> (0.5 - 0.5 * cos(Math.PI * t)).toFloat()
        else -> sin(Math.PI * t / 2).toFloat()
    }
    private fun curveOut(c: String, t: Float) = when (c) {
        "linear" -> 1f - t; "sCurve" -> (0.5 + 0.5 * cos(Math.PI * t)).toFloat()
        else -> cos(Math.PI * t / 2).toFloat()
    }
    /**
     * Example with duck 0.3: x = 0.075 gives 0.65, and x = 0.875 gives 0.15.
     */
    private fun overlayOut(x: Float, duck: Float) = when {
        x < 0.15f -> 1f - (1f - duck) * (x / 0.15f) // 1 → duck за первые 15%
        x < 0.75f -> duck                            // держим duck
        else -> duck * (1f - (x - 0.75f) / 0.25f)    // duck → 0 за последние 25%
    }
}
