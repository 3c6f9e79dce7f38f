/*
 * Exercises the page's database calls: sql builds each request from a statement and positional
 * params, and its answers are checked field by field. The before hook empties sync_state because
 * the database persists across tests. Every test then relies on starting from an empty table.
 */
package app.syrodor.player.db

import app.syrodor.player.host.Page
import app.syrodor.player.playback.Loudness
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** query, execute, batch and reloadLoudness as the page calls them, and their binding rules. */
@RunWith(RobolectricTestRunner::class)
class DatabaseJobsTest {
    private val page = Page()

    /** The database outlives each test here, as it outlives an activity in the app. */
    @Before
    fun emptySyncState() { sql("execute", "DELETE FROM sync_state") }

    /**
     * Kotlin nulls are mapped to JSONObject.NULL so the params array keeps an explicit null at
     * that position, which binds as SQL NULL.
     */
    private fun sql(method: String, sql: String, vararg params: Any?) =
        page.ok(method, JSONObject().put("sql", sql).put("params", JSONArray(params.map { it ?: JSONObject.NULL })))

    @Test
    fun executeCountsByVerbAndQueryReadsRowsBack() {
        val ins = sql("execute", "INSERT INTO sync_state (k, v) VALUES (?, ?)", "a", null)
        assertEquals(1, ins.getInt("changes"))
        sql("execute", "INSERT INTO sync_state (k, v) VALUES (?, ?)", "b", "2")
        // Leading spaces and lower case still count as an insert, so lastId is reported; it is 3
        // because a and b took rowids 1 and 2.
        assertEquals(3L, sql("execute", "  insert into sync_state (k) values ('c')").getLong("lastId"))
        val upd = sql("execute", "UPDATE sync_state SET v = ? WHERE k <> ?", "x", "b")
        // The update touches a and c (k <> 'b') and reports lastId 0, since only inserts report an
        // id.
        assertEquals(listOf(2, 0), listOf(upd.getInt("changes"), upd.getInt("lastId")))
        // It deletes c yet reports 0 changes, because a statement that starts with WITH is not
        // counted by its verb.
        assertEquals(0, sql("execute", "WITH d AS (SELECT 1) DELETE FROM sync_state WHERE k = 'c'").getInt("changes"))
        val q = sql("query", "SELECT k, v, NULL AS n, X'0102ff' AS b FROM sync_state ORDER BY k")
        assertEquals("""["k","v","n","b"]""", q.getJSONArray("columns").toString())
        // The NULL column reads as null and the blob as Base64 (AQL/ for 01 02 ff), with the slash
        // escaped by JSONArray.toString.
        assertEquals("""[["a","x",null,"AQL\/"],["b","2",null,"AQL\/"]]""", q.getJSONArray("values").toString())
        assertEquals(1, sql("execute", "DELETE FROM sync_state WHERE k = ?", "a").getInt("changes"))
    }

    @Test
    fun batchKeepsAllOrNothing() {
        val st = { s: String -> JSONObject().put("sql", s) }
        val ok = page.ok("batch", JSONObject().put("statements", JSONArray()
            .put(st("INSERT INTO sync_state (k, v) VALUES ('p', '1')"))
            .put(st("UPDATE sync_state SET v = '2' WHERE k = 'p'"))))
        // Each statement gets its own result, and the update reports lastId 0 as in execute.
        assertEquals("""[{"changes":1,"lastId":1},{"changes":1,"lastId":0}]""", ok.getJSONArray("results").toString())
        val bad = page.call("batch", JSONObject().put("statements", JSONArray()
            .put(st("INSERT INTO sync_state (k, v) VALUES ('q', '1')"))
            .put(st("INSERT INTO no_such_table VALUES (1)"))))
        // The second statement fails, so the whole batch fails and the q insert is rolled back,
        // leaving only p.
        assertFalse(bad.getBoolean("success"))
        assertEquals("""[["p"]]""", sql("query", "SELECT k FROM sync_state").getJSONArray("values").toString())
    }

    @Test
    fun reloadLoudnessReadsTheAnalysisTable() {
        sql("execute", "INSERT INTO tracks (key, album, album_artist) VALUES ('t1', 'A', 'X')")
        sql("execute", "INSERT INTO analysis (key, lufs) VALUES ('t1', -20.5)")
        page.ok("reloadLoudness")
        // Waiting on an empty task submitted to Database.io lets the reload queued there finish
        // before the checks.
        Database.io.submit {}.get()
        assertEquals(-20.5, Loudness.get("t1")!!.lufs!!, 0.0)
        // With a -14 target, -20.5 LUFS needs +6.5 dB: -14 - (-20.5) = 6.5.
        assertEquals(6.5, Loudness.normalizationDb("t1", "track", -14.0, false), 1e-9)
    }

    @Test
    fun bindingKeepsSqliteTypes() {
        // 3.0 binds as integer, 2.5 as real, true as 1, a byte array as blob that reads back as
        // Base64 AQI=, and null as null.
        val r = Database.query("SELECT typeof(?), typeof(?), ?, typeof(?), ?, typeof(?)",
            listOf(3.0, 2.5, true, byteArrayOf(1, 2), byteArrayOf(1, 2), null)).rows.single()
        assertArrayEquals(arrayOf<Any?>("integer", "real", 1L, "blob", "AQI=", "null"), r)
    }
}
