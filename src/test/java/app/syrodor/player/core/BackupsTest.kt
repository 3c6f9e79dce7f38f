/*
 * Drives the page's backup calls, with SystemPickers.choice deciding what the system picker
 * returns: a path under external storage, or null for a cancelled pick. Each test sets the choice
 * before it creates its Page, then checks both the JSON the page answers and the files left on
 * disk. The last test skips the page: it registers ExternalStorageDocuments itself and calls
 * Backups.prune directly on a tree URI.
 */
package app.syrodor.player.core

import android.os.Environment
import android.provider.DocumentsContract
import app.syrodor.player.host.ExternalStorageDocuments
import app.syrodor.player.host.Page
import app.syrodor.player.host.SystemPickers
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** exportFile, importFile, chooseBackupFolder and writeBackup through the page and the system pickers, then Backups.prune's rotation. */
@RunWith(RobolectricTestRunner::class)
class BackupsTest {
    /**
     * Creates the folder under external storage if needed and returns it; mkdirs leaves an
     * existing folder as it is, so tests call this again just to get the File.
     */
    private fun dir(p: String) = File(Environment.getExternalStorageDirectory(), p).apply { mkdirs() }
    /**
     * Clears the picker choice so the next pick is cancelled, then returns the error code from the
     * answer; getJSONObject throws if the call succeeded instead, failing the test.
     */
    private fun cancelled(page: Page, method: String, options: JSONObject = JSONObject()): String {
        SystemPickers.choice = null
        return page.call(method, options).getJSONObject("error").getString("code")
    }

    @Test
    fun exportFileWritesThePickedNewDocument() {
        dir("Download")
        // The choice names a folder relative to external storage, and exportFile creates the named
        // document inside it.
        SystemPickers.choice = "Download"
        val page = Page()
        val options = JSONObject().put("name", "export.json").put("data", "{\"a\":1}")
        // The returned uri ends with the file name, and the next line reads the real file back to
        // show the data was written verbatim.
        assertTrue(page.ok("exportFile", options).getString("uri").endsWith("export.json"))
        assertEquals("{\"a\":1}", File(dir("Download"), "export.json").readText())
        assertEquals("CANCELLED", cancelled(page, "exportFile", options))
    }

    @Test
    fun importFileReadsThePickedDocument() {
        File(dir("Download"), "in.json").writeText("{\"b\":2}")
        // For importFile the choice names the file itself rather than its folder.
        SystemPickers.choice = "Download/in.json"
        val page = Page()
        // The answer carries the document's name and its text as a plain string, not parsed JSON,
        // so the inner quotes come back escaped.
        assertEquals("""{"name":"in.json","data":"{\"b\":2}"}""", page.ok("importFile").toString())
        assertEquals("CANCELLED", cancelled(page, "importFile"))
    }

    @Test
    fun chooseBackupFolderKeepsAPersistedGrant() {
        dir("Backups")
        SystemPickers.choice = "Backups"
        val page = Page()
        val uri = page.ok("chooseBackupFolder").getString("uri")
        // The folder comes back as a tree URI with document id primary:Backups, the same form the
        // writeBackup test builds by hand.
        assertEquals(DocumentsContract.buildTreeDocumentUri(ExternalStorageDocuments.AUTHORITY, "primary:Backups").toString(), uri)
        // The content resolver must hold a persisted grant for exactly this URI that includes
        // write access.
        assertTrue(page.activity.contentResolver.persistedUriPermissions.any { it.uri.toString() == uri && it.isWritePermission })
        assertEquals("CANCELLED", cancelled(page, "chooseBackupFolder"))
    }

    @Test
    fun writeBackupWritesJsonAndSnapshotAndRotatesOlderOnes() {
        val d = dir("Backups")
        // Two old backups of each kind plus an unrelated file, so rotation has something to drop
        // and something it must not touch.
        for (n in listOf("amber-backup-2020-01-01_1200.json", "amber-backup-2020-01-02_1200.json",
                "amber-db-2020-01-01_1200.sqlite", "amber-db-2020-01-02_1200.sqlite", "notes.txt")) File(d, n).writeText("old")
        val tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageDocuments.AUTHORITY, "primary:Backups")
        // keep counts files per kind including the new one: 2 old plus 1 new makes 3 backups,
        // trimmed to 2, which drops the 01-01 pair.
        Page().ok("writeBackup", JSONObject().put("folderUri", tree.toString()).put("json", "{\"c\":3}").put("keep", 2))
        val names = d.list()!!.sorted()
        // Filtering to names with 2020, or to notes.txt, hides the freshly written pair, whose
        // names carry the current date.
        assertEquals(listOf("amber-backup-2020-01-02_1200.json", "amber-db-2020-01-02_1200.sqlite", "notes.txt"),
            names.filter { it.contains("2020") || it == "notes.txt" })
        // The new JSON file is the only backup name without 2020; single fails if there is none or
        // more than one.
        val json = names.single { it.startsWith("amber-backup-2") && "2020" !in it }
        assertEquals("{\"c\":3}", File(d, json).readText())
        // The snapshot's name comes from the JSON's by swapping backup for db and the extension,
        // and its first 15 bytes must be the SQLite header text.
        assertEquals("SQLite format 3", File(d, json.replace("backup", "db").replace(".json", ".sqlite")).readText().take(15))
    }

    @Test
    fun pruneKeepsTheLastNamesOfItsPrefixWhateverTheirAge() {
        ExternalStorageDocuments.register()
        val d = dir("Backups")
        // Modification times fall as i rises, so 01 is the newest and 05 the oldest; keeping 3
        // still drops 01 and 02, which shows prune goes by name order, not age.
        for (i in 1..5) File(d, "amber-backup-0$i.json").apply { writeText("$i"); setLastModified(1_000_000_000_000L - i * 1000L) }
        // Has a different prefix, so prune must leave it in place.
        File(d, "amber-db-01.sqlite").writeText("db")
        val tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageDocuments.AUTHORITY, "primary:Backups")
        Backups.prune(RuntimeEnvironment.getApplication(), tree, "amber-backup-", 3)
        assertEquals(listOf("amber-backup-03.json", "amber-backup-04.json", "amber-backup-05.json", "amber-db-01.sqlite"),
            d.list()!!.sorted())
    }
}
