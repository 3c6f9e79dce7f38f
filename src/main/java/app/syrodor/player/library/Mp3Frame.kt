/*
 * Scans byte positions below len for a header that passes the version, layer and index checks. It
 * returns the sample rate and bitrate of the first match, or null if none matches.
 */
package app.syrodor.player.library

/** Scan a buffer for the first MPEG Layer III frame header and read its sample rate and bitrate. */
object Mp3Frame {
    class Info(val sampleRate: Int, val bitrate: Int)

    private val BR_V1_L3 = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
    private val BR_V2_L3 = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
    private val RATES = arrayOf(intArrayOf(11025, 12000, 8000), intArrayOf(0, 0, 0), intArrayOf(22050, 24000, 16000), intArrayOf(44100, 48000, 32000))

    fun find(bytes: ByteArray, len: Int): Info? {
        /**
         * Each position reads 4 bytes, so len must not exceed bytes.size.
         */
        for (i in 0..len - 4) {
            if (bytes[i] == 0xFF.toByte() && (bytes[i + 1].toInt() and 0xE0) == 0xE0) {
                val version = (bytes[i + 1].toInt() shr 3) and 0x03
                val layer = (bytes[i + 1].toInt() shr 1) and 0x03
                val brIdx = (bytes[i + 2].toInt() shr 4) and 0x0f
                val srIdx = (bytes[i + 2].toInt() shr 2) and 0x03
                // Rejects version value 1 and requires layer bits equal to 1, a bitrate index from
                // 1 to 14 and a rate index below 3.
                if (version != 0x01 && layer == 0x01 && brIdx in 1..14 && srIdx < 3) {
                    val rate = RATES[version][srIdx]
                    // Version 3 uses the first table and the other versions use the second. For
                    // example, index 9 gives 128 * 1000 = 128000.
                    val bitrate = (if (version == 0x03) BR_V1_L3 else BR_V2_L3)[brIdx] * 1000
                    if (rate > 0) return Info(rate, bitrate)
                }
            }
        }
        return null
    }
}
