// Stand-in for the device's audio outputs (stubs/): output devices plugged in and unplugged through
// Robolectric's AudioManager, and the sound that reaches them: the PCM each AudioTrack is given,
// measured per channel. As on a device, each output has an id of its own; a device callback learns of
// the present outputs on its handler after registering (Robolectric calls it inside the register),
// and of each output plugged in or unplugged later on that handler too; and an AudioTrack plays what
// it is given at its sample rate, taking no more than its buffer holds (Robolectric's takes
// everything at once and counts it as played).
package app.syrodor.player.host

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.util.ReflectionHelpers

object AudioOutputs {
    private val types = mapOf(
        "speaker" to AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "wired" to AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        "bluetooth" to AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "usb" to AudioDeviceInfo.TYPE_USB_HEADSET,
    )

    private var ids = 0

    /** Plugs in an output of [kind] (speaker, wired, bluetooth, usb); its id, its own as on a device. */
    fun plug(ctx: Context, kind: String): Int {
        val d = AudioDeviceInfoBuilder.newBuilder().setType(types.getValue(kind)).build()
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(d.port, "mHandle"), "mId", ++ids)
        shadowOf(ctx.getSystemService(AudioManager::class.java)).addOutputDevice(d, true)
        return d.id
    }

    /** Unplugs output [id]; whether it was plugged in. */
    fun unplug(ctx: Context, id: Int): Boolean {
        val am = ctx.getSystemService(AudioManager::class.java)
        val d = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { it.id == id } ?: return false
        shadowOf(am).removeOutputDevice(d, true)
        return true
    }

    private val sums = LinkedHashMap<AudioTrack, DoubleArray>()
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { t, bytes, f ->
        if (f.channelCount != 2) return@OnAudioDataWrittenListener
        val s = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asShortBuffer()
        synchronized(sums) {
            val a = sums.getOrPut(t) { DoubleArray(3) }
            while (s.remaining() >= 2) { val x = s.get().toDouble(); val y = s.get().toDouble(); a[0] += x * x; a[1] += y * y; a[2]++ }
        }
    }

    /** Starts measuring what the AudioTracks are given. */
    fun record() { synchronized(sums) { sums.clear() }; ShadowAudioTrack.addAudioDataListener(listener) }

    /** Stops measuring; the RMS of each channel (full scale = 1) per AudioTrack, in the order they sounded. */
    fun levels(): JSONArray {
        ShadowAudioTrack.removeAudioDataListener(listener)
        return JSONArray(synchronized(sums) { sums.values.toList() }.map { a ->
            JSONObject().put("left", rms(a[0], a[2])).put("right", rms(a[1], a[2]))
        })
    }

    private fun rms(sq: Double, n: Double) = if (n == 0.0) 0.0 else Math.round(sqrt(sq / n) / 32.768) / 1000.0
}

/**
 * AudioManager whose device callbacks are registered, and told the present outputs, on their handler;
 * each output added or removed later is told to each callback on its handler too.
 */
@Implements(AudioManager::class)
class PostedDeviceCallbacks : ShadowAudioManager() {
    private val handlers = ConcurrentHashMap<AudioDeviceCallback, Handler>()

    @Implementation
    override fun registerAudioDeviceCallback(callback: AudioDeviceCallback, handler: Handler?) {
        val h = handler ?: Handler(Looper.getMainLooper())
        h.post { handlers[callback] = h; super.registerAudioDeviceCallback(callback, handler) }
    }

    @Implementation
    override fun unregisterAudioDeviceCallback(callback: AudioDeviceCallback) {
        handlers.remove(callback); super.unregisterAudioDeviceCallback(callback)
    }

    override fun addOutputDevice(device: AudioDeviceInfo, notify: Boolean) {
        super.addOutputDevice(device, false)
        if (notify) handlers.forEach { (c, h) -> h.post { c.onAudioDevicesAdded(arrayOf(device)) } }
    }

    override fun removeOutputDevice(device: AudioDeviceInfo, notify: Boolean) {
        super.removeOutputDevice(device, false)
        if (notify) handlers.forEach { (c, h) -> h.post { c.onAudioDevicesRemoved(arrayOf(device)) } }
    }
}

/** AudioTrack that plays in time: the head moves at the sample rate while playing, up to what was written. */
@Implements(AudioTrack::class)
class RealTimeAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var written = 0L
    private var played = 0L
    private var since = -1L

    private fun head(): Long = minOf(written,
        played + if (since < 0) 0 else (SystemClock.elapsedRealtime() - since) * track.sampleRate / 1000)

    @Implementation
    override fun getPlaybackHeadPosition(): Int = head().toInt()

    @Implementation
    override fun play() { super.play(); if (since < 0) since = SystemClock.elapsedRealtime() }

    @Implementation
    protected fun native_pause() { played = head(); since = -1 }

    @Implementation
    override fun flush() { super.flush(); written = 0; played = 0; if (since >= 0) since = SystemClock.elapsedRealtime() }

    @Implementation
    override fun native_write_native_bytes(buf: java.nio.ByteBuffer, pos: Int, size: Int, format: Int, blocking: Boolean): Int =
        take(size) { super.native_write_native_bytes(buf, pos, it, format, blocking) }

    @Implementation
    override fun native_write_byte(data: ByteArray, off: Int, size: Int, format: Int, blocking: Boolean): Int =
        take(size) { super.native_write_byte(data, off, it, format, blocking) }

    /** Writes what the free part of the buffer holds, in whole frames. */
    private fun take(size: Int, write: (Int) -> Int): Int {
        val frame = track.channelCount * if (track.audioFormat == android.media.AudioFormat.ENCODING_PCM_FLOAT) 4 else 2
        val room = (track.bufferSizeInFrames - (written - head())).coerceAtLeast(0) * frame
        val n = minOf(size.toLong(), room).toInt() / frame * frame
        if (n == 0) return 0
        return write(n).also { if (it > 0) written += it / frame }
    }
}
