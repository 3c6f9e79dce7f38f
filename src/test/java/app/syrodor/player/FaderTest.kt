package app.syrodor.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import app.syrodor.player.playback.Fader
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Fader's gain for each role and curve, read from the samples it writes (1 frame = 1 ms here). */
@RunWith(RobolectricTestRunner::class)
class FaderTest {
    private fun open(f: Fader) = f.apply { configure(AudioProcessor.AudioFormat(1000, 1, C.ENCODING_PCM_16BIT)); flush() }

    /** Passes [frames] samples of 10000 through; the first output sample over 10000. */
    private fun feed(f: Fader, frames: Int): Double {
        val buf = ByteBuffer.allocateDirect(frames * 2).order(ByteOrder.nativeOrder())
        repeat(frames) { buf.putShort(10000) }
        buf.flip(); f.queueInput(buf)
        return f.output.order(ByteOrder.nativeOrder()).short / 10000.0
    }

    /** The gain after [ms] of a 100 ms transition of the IN role. */
    private fun inGain(type: String, curve: String, ms: Int): Double {
        val f = Fader(); f.armIn(type, curve, 100, 0.3f); open(f)
        if (ms > 0) feed(f, ms)
        return feed(f, 1)
    }

    /** The gain of the OUT role once the shared clock has played [ms] of 100. */
    private fun outGain(type: String, curve: String, ms: Double): Double {
        val f = open(Fader()); val clock = Fader.Clock().apply { playedUs = (ms * 1000).toLong() }
        f.armOut(clock, type, curve, 100, 0.3f)
        feed(f, 1); return feed(f, 1)
    }

    @Test fun curvesInAndOut() {
        val quarter = mapOf("linear" to (0.25 to 0.75), "sCurve" to (0.1464 to 0.8536), "equalPower" to (0.3827 to 0.9239))
        for ((curve, g) in quarter) {
            assertEquals(curve, g.first, inGain("crossfade", curve, 25), 0.002)
            assertEquals(curve, g.second, outGain("crossfade", curve, 25.0), 0.002)
        }
        assertEquals(0.0, inGain("crossfade", "linear", 0), 0.0)
        assertEquals(1.0, inGain("crossfade", "linear", 100), 0.0)
    }

    @Test fun overlayDucksAndInComesUpFast() {
        assertEquals(0.5, inGain("overlay", "linear", 4), 0.002)
        assertEquals(1.0, inGain("overlay", "linear", 8), 0.0)
        assertEquals(0.65, outGain("overlay", "linear", 7.5), 0.002)
        assertEquals(0.3, outGain("overlay", "linear", 50.0), 0.002)
        assertEquals(0.15, outGain("overlay", "linear", 87.5), 0.002)
    }

    @Test fun outFollowsWhatWasPlayedNotProcessed() {
        val fin = Fader(); val clock = fin.armIn("crossfade", "linear", 100, 1f); open(fin)
        val fout = open(Fader()); fout.armOut(clock, "crossfade", "linear", 100, 1f)
        feed(fin, 50); feed(fout, 1)
        assertEquals(1.0, feed(fout, 1), 0.0)
        clock.playing = true; feed(fin, 50); feed(fout, 1)
        assertEquals(0.5, feed(fout, 1), 0.002)
    }

    @Test fun fadeOutReachesSilence() {
        val f = Fader(); f.armFadeOut(100); open(f)
        feed(f, 50)
        assertEquals(0.7071, feed(f, 1), 0.002)
        feed(f, 60)
        assertTrue(f.silent)
    }
}
