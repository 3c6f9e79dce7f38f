/*
 * Keeps an in-memory table of each track's loudness, silence lengths, album key and ReplayGain,
 * loaded from tracks left-joined with analysis. It also holds per-album loudness, averaged in the
 * energy domain. load replaces the table; update changes one track but keeps its album key and
 * ReplayGain; both recompute the album values. normalizationDb picks album or track loudness by
 * mode and returns the gain in dB needed to reach the target.
 */
package app.syrodor.player.playback

import app.syrodor.player.db.Database
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.log10
import kotlin.math.pow

object Loudness {

    /**
     * lufs is null when a track has no analysis row; intro and outro then default to 0.
     */
    class Info(val lufs: Double?, val introMs: Long, val outroMs: Long, val albumKey: String?, val rgTrackDb: Double?)

    private val map = ConcurrentHashMap<String, Info>()
    private val albumLufs = ConcurrentHashMap<String, Double>()

    fun load() {
        try {
            // Without an analysis table, the existing data is kept. Any exception below is
            // swallowed.
            if (!Database.hasTable("analysis")) return
            val rows = Database.query(
                """SELECT t.key, t.album, t.album_artist, t.rg_track_db, a.lufs, a.intro_silence_ms, a.outro_silence_ms
                   FROM tracks t LEFT JOIN analysis a ON a.key = t.key""",
                emptyList(),
            ).rows
            map.clear()
            for (r in rows) {
                val album = (r[1] as? String)?.lowercase()?.trim()
                // The key is the lowercased, trimmed album plus "|" plus album artist. Tracks
                // without an album get no key and stay out of album averages.
                val albumKey = if (album.isNullOrEmpty()) null else "$album|${(r[2] as? String)?.lowercase()?.trim().orEmpty()}"
                map[r[0] as String] = Info(
                    lufs = (r[4] as? Number)?.toDouble(),
                    introMs = (r[5] as? Number)?.toLong() ?: 0L,
                    outroMs = (r[6] as? Number)?.toLong() ?: 0L,
                    albumKey = albumKey,
                    rgTrackDb = (r[3] as? Number)?.toDouble(),
                )
            }
            recomputeAlbums()
        } catch (_: Exception) {}
    }

    fun update(key: String, lufs: Double?, introMs: Long, outroMs: Long) {
        val old = map[key]
        // A key not seen before gets a null album key and null ReplayGain.
        map[key] = Info(lufs, introMs, outroMs, old?.albumKey, old?.rgTrackDb)
        recomputeAlbums()
    }

    private fun recomputeAlbums() {
        val sums = HashMap<String, Pair<Double, Int>>()
        for (info in map.values) {
            val aKey = info.albumKey ?: continue
            val l = info.lufs ?: continue
            val (s, n) = sums[aKey] ?: (0.0 to 0)
            // Powers are averaged rather than dB values. For example, -10 and -20 LUFS give (0.1 +
            // 0.01) / 2 = 0.055, which is -12.6 LUFS, not -15.
            sums[aKey] = (s + 10.0.pow(l / 10.0)) to (n + 1)
        }
        albumLufs.clear()
        for ((aKey, sn) in sums) {
            if (sn.second > 0) albumLufs[aKey] = 10.0 * log10(sn.first / sn.second)
        }
    }

    fun get(key: String): Info? = map[key]

    /**
     * target минус измеренная громкость - столько дБ нужно прибавить.
     * Нет анализа, но есть ReplayGain тега - выравниваем по нему (референс RG = -18 LUFS).
     * Нет ни того ни другого - отдаём 0.
     */
    fun normalizationDb(key: String, mode: String, targetLufs: Double, fromAlbum: Boolean): Double {
        if (mode == "off") return 0.0
        val info = map[key] ?: return 0.0
        // "smart" uses album loudness only when the caller passes fromAlbum.
        val useAlbum = mode == "album" || (mode == "smart" && fromAlbum)
        val loudness =
            (if (useAlbum) info.albumKey?.let { albumLufs[it] } else null) ?: info.lufs
        if (loudness != null) return targetLufs - loudness
        // Example: target -14 and ReplayGain -3 give 4 + (-3) = 1 dB.
        info.rgTrackDb?.let { return (18.0 + targetLufs) + it }
        return 0.0
    }
}
