/*
 * Builds two snapshot databases in filesDir/db-backup and overwrites the live syrodor.db with 4096
 * bytes that are not a database, then opens a Page. getInfo reports dbRecovery once: restoredFrom
 * is the newer snapshot's modification time, and brokenFile names the set-aside copy beside the
 * database. The data read back comes from the newer snapshot, and afterwards a snapshot for today
 * joins it.
 */
package app.syrodor.player.db

import android.database.sqlite.SQLiteDatabase
import app.syrodor.player.host.Page
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A damaged database file is set aside and the newest daily snapshot restored, once reported. */
@RunWith(RobolectricTestRunner::class)
class DatabaseRecoveryTest {
    @Test
    fun damagedFileIsRestoredFromTheNewestSnapshot() {
        val app = RuntimeEnvironment.getApplication()
        val snaps = File(app.filesDir, "db-backup").apply { mkdirs() }
        for (day in listOf("2026-01-01", "2026-01-02")) {
            SQLiteDatabase.openOrCreateDatabase(File(snaps, "syrodor-$day.db"), null).use {
                it.execSQL("CREATE TABLE sync_state (k TEXT PRIMARY KEY, v TEXT)")
                it.execSQL("INSERT INTO sync_state VALUES ('day', '$day')")
            }
        }
        val dbFile = app.getDatabasePath("syrodor.db").apply { parentFile!!.mkdirs() }
        // 4096 bytes of value 7 lack the SQLite header, so the file cannot open as a database.
        dbFile.writeBytes(ByteArray(4096) { 7 })

        val page = Page()
        val recovery = page.ok("getInfo").getJSONObject("dbRecovery")
        assertEquals(File(snaps, "syrodor-2026-01-02.db").lastModified(), recovery.getLong("restoredFrom"))
        assertTrue(File(dbFile.parentFile, recovery.getString("brokenFile")).length() == 4096L)
        // A second getInfo has no dbRecovery, so the report is given only once.
        assertFalse(page.ok("getInfo").has("dbRecovery"))
        val q = page.ok("query", JSONObject().put("sql", "SELECT v FROM sync_state"))
        assertEquals("""[["2026-01-02"]]""", q.getJSONArray("values").toString())

        // Waits for work queued on Database.io; afterwards only today's snapshot and the restored
        // one remain, so the older snapshot has been removed.
        Database.io.submit {}.get()
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        assertEquals(listOf("syrodor-$today.db", "syrodor-2026-01-02.db"), snaps.list()!!.sortedDescending())
    }
}
