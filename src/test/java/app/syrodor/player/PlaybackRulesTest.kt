/*
 * Checks three rules against worked values: how Engine picks the transition between two queue
 * items as its settings change, how Loudness turns stored loudness or ReplayGain into a gain for
 * each normalization mode, and that PlayTracker's Kotlin counting rule gives the same answer as
 * the SQL that fills play_events.counted. The last two tests insert rows after Database.init and
 * before Loudness.load or PlayTracker.init, because those calls read the rows.
 */
package app.syrodor.player

import androidx.media3.exoplayer.ExoPlayer
import app.syrodor.player.db.Database
import app.syrodor.player.host.AudioOutputs
import app.syrodor.player.host.fastForward
import app.syrodor.player.playback.Engine
import app.syrodor.player.playback.Loudness
import app.syrodor.player.playback.QItem
import app.syrodor.player.tracking.PlayTracker
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under the player jobs: Engine.transitionFor, Loudness.normalizationDb, PlayTracker.isCounted. */
@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {
    /**
     * A getter, so each use asks Robolectric for the current application instead of keeping one.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun transitionFor() {
        // Counts onOutputsChanged calls, so the end of the test can show that release stops them.
        var told = 0
        val e = Engine(app, object : Engine.Events {
            override fun onActiveChanged(from: ExoPlayer, to: ExoPlayer, reason: String) {}
            override fun onOutputsChanged(headphonesConnected: Boolean) { told++ }
        })
        fun q(json: String) = QItem(JSONObject(json))
        // Puts type, duration, curve, outAtMs and duckDb into one string, so a single assertEquals
        // compares all five; a missing outAtMs prints as "null".
        fun tx(a: String, b: String) = e.transitionFor(q(a), q(b)).run { "$type $durationMs $curve $outAtMs $duckDb" }
        val four = """{"album":"X","trackNo":4}"""
        // Tracks 4 and 5 of album X follow each other; own also carries its own transitionIn.
        val own = """{"album":"X","trackNo":5,"transitionIn":{"type":"overlay","durationMs":3000,"outAtMs":100}}"""
        // With default settings, a change of album still gives gapless with the equalPower curve
        // and no ducking.
        assertEquals("gapless 0 equalPower null 0.0", tx(four, """{"album":"Y"}"""))
        // The incoming item's transitionIn sets the type, duration and outAtMs; the curve and the
        // -9 dB duck come from the default settings.
        assertEquals("overlay 3000 equalPower 100 -9.0", tx(four, own))
        e.setSettings(JSONObject("""{"crossfade":{"mode":"crossfade","durationMs":5000,"curve":"linear","duckDb":-6}}"""))
        assertEquals("gapless 0 linear null 0.0", tx(four, """{"album":"X","trackNo":5}"""))
        assertEquals("crossfade 5000 linear null -6.0", tx(four, """{"album":"X","trackNo":6}"""))
        assertEquals("crossfade 5000 linear null -6.0", tx(four, """{"album":"Y","trackNo":5}"""))
        // transitionIn still overrides type, duration and outAtMs, but curve and duckDb now come
        // from the new settings.
        assertEquals("overlay 3000 linear 100 -6.0", tx(four, own))
        e.setSettings(JSONObject("""{"crossfade":{"smart":false}}"""))
        assertEquals("crossfade 5000 linear null -6.0", tx(four, """{"album":"X","trackNo":5}"""))
        // Released, the engine hears of no output plugged in any more.
        fastForward(2_000); val before = told
        // The 2 s fast-forward first lets any pending output callback arrive, so before is a
        // settled count; after release, a wired plug and another 2 s must leave it unchanged.
        e.release()
        AudioOutputs.plug(app, "wired"); fastForward(2_000)
        assertEquals(before, told)
    }

    @Test fun normalizationDb() {
        Database.init(app)
        // n1 and n2 differ only in case and surrounding spaces in album and album_artist, and the
        // test expects them to form one album; n3 has only a ReplayGain track gain; n4 has
        // nothing.
        Database.execute("""INSERT OR REPLACE INTO tracks (key, album, album_artist, rg_track_db) VALUES
            ('n1', 'Al', 'AA', NULL), ('n2', ' al ', 'aa', NULL), ('n3', NULL, NULL, -3), ('n4', NULL, NULL, NULL)""", emptyList())
        Database.execute("INSERT OR REPLACE INTO analysis (key, lufs) VALUES ('n1', -10), ('n2', -20)", emptyList())
        // Runs after the inserts so that Loudness reads these rows.
        Loudness.load()
        fun db(key: String, mode: String, fromAlbum: Boolean = false) = Loudness.normalizationDb(key, mode, -14.0, fromAlbum)
        // Worked example: 10^(-1) = 0.1 and 10^(-2) = 0.01 average to 0.055, which is about -12.6
        // LUFS, so the gain is -14 + 12.6 ≈ -1.4 dB.
        val album = -14 - 10 * Math.log10((0.1 + 0.01) / 2) // power mean of -10 and -20 LUFS
        assertEquals(0.0, db("n1", "off"), 0.0)
        // Track mode: target -14 less the measured -10 LUFS gives -4 dB.
        assertEquals(-4.0, db("n1", "track"), 1e-9)
        assertEquals(album, db("n1", "album"), 1e-9)
        assertEquals(album, db("n2", "smart", fromAlbum = true), 1e-9)
        // Smart mode without fromAlbum uses the track's own loudness: -14 - (-20) = 6 dB.
        assertEquals(6.0, db("n2", "smart"), 1e-9)
        // n3 has no analysis row, so its gain is 18 - 14 - 3 = 1 dB.
        assertEquals(1.0, db("n3", "album"), 1e-9) // ReplayGain: 18 + target + gain
        // No loudness data, or an unknown key, gives exactly 0 dB.
        assertEquals(0.0, db("n4", "track"), 0.0)
        assertEquals(0.0, db("none", "track"), 0.0)
    }

    @Test fun isCountedAgreesWithItsSql() {
        Database.init(app)
        val t = PlayTracker(app)
        // Pairs of (duration_ms, listened_ms) on each side of a threshold. Half of 61 001 is 30
        // 500.5, so 30 500 fails and 30 501 passes. A 180 000 ms track needs 90 000. For 600 000
        // ms, and for a length of 0, the count is reached at 240 000. A 20 000 ms track fully
        // heard is not counted.
        val cases = listOf(20_000L to 20_000L, 61_001L to 30_500L, 61_001L to 30_501L, 180_000L to 89_999L,
            180_000L to 90_000L, 600_000L to 239_999L, 600_000L to 240_000L, 0L to 239_999L, 0L to 240_000L)
        // The rows go in with counted unset, so only PlayTracker.init's SQL can set it.
        val ids = cases.map { (d, l) ->
            Database.execute("INSERT INTO play_events (track_key, started_at, duration_ms, listened_ms) VALUES ('rule', 1, ?, ?)",
                listOf(d, l)).lastId
        }
        t.init({ 0L }, { "speaker" })
        // Waits on an empty task on Database.io, so the work that init submitted there has run
        // before the rows are read.
        Database.io.submit {}.get()
        // counted is read back as the Long 1 for true.
        val sql = ids.map { Database.query("SELECT counted FROM play_events WHERE id = ?", listOf(it)).rows[0][0] == 1L }
        assertEquals(listOf(false, false, true, false, true, false, true, false, true), sql)
        // The Kotlin rule must give the SQL's answer in every case.
        assertEquals(sql, cases.map { (d, l) -> t.isCounted(d, l) })
    }
}
