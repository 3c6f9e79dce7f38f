package app.syrodor.player.playback

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

/**
 * Баланс и моно для стереопотока деки. EQ, входной гейн и лимитер живут в DynamicsProcessing,
 * скорость и тон — в PlaybackParameters.
 */
class SoundEffects(private val settings: Settings) : BaseAudioProcessor() {

    /**
     * Shared by both decks and read on every buffer, so a change is heard at once on whichever
     * deck plays.
     */
    class Settings {
        /** -1 — только левый канал, 0 — центр, 1 — только правый. */
        @Volatile var balance = 0.0
        /** Оба канала получают их среднее. */
        @Volatile var mono = false

        /** Missing keys keep their current values. */
        fun set(o: JSONObject) {
            balance = o.optDouble("balance", balance).coerceIn(-1.0, 1.0)
            mono = o.optBoolean("mono", mono)
        }

        fun json(): JSONObject = JSONObject().put("balance", balance).put("mono", mono)
    }

    override fun onConfigure(format: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat = when (format.encoding) {
        C.ENCODING_PCM_16BIT, C.ENCODING_PCM_FLOAT -> format
        else -> AudioProcessor.AudioFormat.NOT_SET // прочие кодировки не поддерживаем
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val remaining = inputBuffer.remaining()
        if (remaining == 0) return
        val fmt = inputAudioFormat
        val bal = settings.balance.toFloat(); val mono = settings.mono
        val out = replaceOutputBuffer(remaining)
        // Only stereo is changed; neutral settings copy the bytes unchanged.
        if (fmt.channelCount != 2 || (bal == 0f && !mono)) { out.put(inputBuffer); out.flip(); return }
        inputBuffer.order(ByteOrder.nativeOrder())
        // The opposite channel is attenuated linearly: balance 0.25 leaves the left at 0.75.
        val gl = if (bal > 0f) 1f - bal else 1f
        val gr = if (bal < 0f) 1f + bal else 1f
        val pcm16 = fmt.encoding == C.ENCODING_PCM_16BIT
        repeat(remaining / fmt.bytesPerFrame) {
            var l = if (pcm16) inputBuffer.short.toFloat() else inputBuffer.float
            var r = if (pcm16) inputBuffer.short.toFloat() else inputBuffer.float
            if (mono) { l = (l + r) / 2; r = l }
            // Gains never exceed 1, so 16-bit samples stay within range without a clamp.
            if (pcm16) { out.putShort((l * gl).toInt().toShort()); out.putShort((r * gr).toInt().toShort()) }
            else { out.putFloat(l * gl); out.putFloat(r * gr) }
        }
        // Trailing bytes that do not form a whole frame are copied unchanged.
        while (inputBuffer.hasRemaining()) out.put(inputBuffer.get())
        out.flip()
    }
}
