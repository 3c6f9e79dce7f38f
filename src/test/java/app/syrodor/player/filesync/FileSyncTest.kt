/*
 * Runs each file sync call through the page. On the phone side it uses Music/Sync under external
 * storage, and on the other side a SyncComputer serving a temp directory with pairing code 4321;
 * FileSync's path, ignore and trash rules are then tested directly. picked sets the picker choice
 * and returns the page with its root tree URI. paired also trades the code for a token and bundles
 * root, base and token into the JSON that most remote calls take. An expected version, built by st
 * from size and modification time, is the state a file must still have before a call replaces or
 * trashes it.
 */
package app.syrodor.player.filesync

import android.os.Environment
import android.provider.DocumentsContract
import app.syrodor.player.host.ExternalStorageDocuments
import app.syrodor.player.host.Page
import app.syrodor.player.host.SyncComputer
import app.syrodor.player.host.SystemPickers
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** File sync with a computer through the page, against the documents provider and computer stand-ins; then their rules. */
@RunWith(RobolectricTestRunner::class)
class FileSyncTest {
    private val phone get() = File(Environment.getExternalStorageDirectory(), "Music/Sync")
    /**
     * A new computer for each test instance, closed after each test in stop.
     */
    private val pc = SyncComputer(Files.createTempDirectory("pc").toFile(), "4321")
    /**
     * Trash day folders use this yyyy-MM-dd form, so tests find trashed files under today's
     * folder.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    private val tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageDocuments.AUTHORITY, "primary:Music/Sync")

    @After fun stop() = pc.close()

    /**
     * Sets the modification time to M by default, so listings and expected versions compare
     * against a fixed value.
     */
    private fun put(dir: File, p: String, text: String, m: Long = M) =
        File(dir, p).apply { parentFile!!.mkdirs(); writeText(text); setLastModified(m) }
    private fun o(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, v) } }
    /**
     * s is the text's length, which equals its byte count for the ASCII texts used here, and m is
     * the modification time.
     */
    private fun st(text: String, m: Long = M) = o("s" to text.length, "m" to m)
    /**
     * Lowercase hex of the SHA-1, the form the hash calls return.
     */
    private fun sha1(text: String) = MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** A page whose user has picked Music/Sync; its root. */
    private fun picked(): Pair<Page, String> {
        phone.mkdirs()
        SystemPickers.choice = "Music/Sync"
        val page = Page()
        return page to page.ok("fsPickFolder").getString("root")
    }
    private fun paired(): Pair<Page, JSONObject> = picked().let { (page, root) ->
        page to o("root" to root, "base" to pc.base,
            "token" to page.ok("fsPair", o("base" to pc.base, "code" to "4321")).getString("token"))
    }
    /**
     * Copies base through its string form so each call gets a fresh object and base stays
     * unchanged.
     */
    private fun with(base: JSONObject, vararg kv: Pair<String, Any?>) = JSONObject(base.toString()).apply { kv.forEach { (k, v) -> put(k, v) } }

    @Test
    fun fsAccessIsGrantedAndNamedForThePickedTreeOnly() {
        val (page, root) = picked()
        // The folder is named by its last path segment.
        assertEquals(o("granted" to true, "name" to "Sync").toString(), page.ok("fsAccess", o("root" to root)).toString())
        val other = DocumentsContract.buildTreeDocumentUri(ExternalStorageDocuments.AUTHORITY, "primary:Music")
        // The parent Music tree was never picked, so fsAccess reports no grant for it.
        assertFalse(page.ok("fsAccess", o("root" to other.toString())).getBoolean("granted"))
    }

    @Test
    fun fsPickFolderAnswersTheTreeOrCancelled() {
        val (page, root) = picked()
        assertEquals(tree.toString(), root)
        SystemPickers.choice = null
        assertEquals("CANCELLED", page.call("fsPickFolder").getJSONObject("error").getString("code"))
    }

    @Test
    fun fsDiscoverFindsTheComputerByItsBeacon() {
        // fsDiscover needs no address; the first entry found has the computer's id, and a host and
        // port that rebuild pc.base.
        val found = Page().ok("fsDiscover").getJSONArray("found").getJSONObject(0)
        assertEquals(pc.id, found.getString("id"))
        assertEquals(pc.base, "http://${found.getString("host")}:${found.getInt("port")}")
    }

    @Test
    fun fsHelloNamesTheComputer() =
        assertEquals(SyncComputer.NAME, Page().ok("fsHello", o("base" to pc.base)).getString("name"))

    @Test
    fun fsPairGivesATokenForTheRightCodeOnly() {
        val page = Page()
        // A wrong code is refused with success false instead of a token.
        assertFalse(page.call("fsPair", o("base" to pc.base, "code" to "0000")).getBoolean("success"))
        assertTrue(page.ok("fsPair", o("base" to pc.base, "code" to "4321")).getString("token").isNotEmpty())
    }

    @Test
    fun fsRemoteListListsTheComputersFiles() {
        val (page, q) = paired()
        put(pc.dir, "a/b.txt", "bee")
        // JSONObject escapes forward slashes as \/, so the replace undoes that before comparing.
        assertEquals("""[{"p":"a/b.txt","s":3,"m":$M}]""",
            page.ok("fsRemoteList", q).getJSONArray("files").toString().replace("\\/", "/"))
    }

    @Test
    fun fsRemoteHashIsTheFilesSha1() {
        val (page, q) = paired()
        put(pc.dir, "a.txt", "alpha")
        assertEquals(sha1("alpha"), page.ok("fsRemoteHash", with(q, "p" to "a.txt")).getString("h"))
    }

    @Test
    fun fsRemoteTrashMovesOnlyTheExpectedVersion() {
        val (page, q) = paired()
        put(pc.dir, "a.txt", "alpha")
        val trash = { m: Long -> page.ok("fsRemoteTrash", with(q, "p" to "a.txt", "expect" to st("alpha", m))).getString("result") }
        // A modification time one second off counts as changed, and the file stays in place.
        assertEquals("changed", trash(M + 1000))
        // An empty result means the file matched and was moved into today's trash.
        assertEquals("", trash(M))
        assertTrue(File(pc.dir, ".amber-trash/$today/a.txt").isFile)
        // The file is gone now, so a repeat reports missing.
        assertEquals("missing", trash(M))
    }

    @Test
    fun fsLocalListLeavesOutHiddenAndTemporaryFiles() {
        val (page, root) = picked()
        // Only a/b.mp3 is listed: dot names at either level, .tmp, .amber-part partial files and
        // desktop.ini are all left out.
        for (p in listOf("a/b.mp3", ".hidden", "c/.d/e.mp3", "x.tmp", ".y.mp3.amber-part", "desktop.ini")) put(phone, p, "data")
        assertEquals("""[{"p":"a/b.mp3","s":4,"m":$M}]""",
            page.ok("fsLocalList", o("root" to root)).getJSONArray("files").toString().replace("\\/", "/"))
    }

    @Test
    fun fsLocalHashIsTheFilesSha1() {
        val (page, root) = picked()
        put(phone, "a/b.txt", "bravo")
        assertEquals(sha1("bravo"), page.ok("fsLocalHash", o("root" to root, "p" to "a/b.txt")).getString("h"))
    }

    @Test
    fun fsLocalTrashMovesOnlyTheExpectedVersionUnderTheDaysFolder() {
        val (page, root) = picked()
        put(phone, "a/b.txt", "bravo")
        val trash = { e: JSONObject -> page.ok("fsLocalTrash", o("root" to root, "p" to "a/b.txt", "expect" to e)).getString("result") }
        // bravo! is one byte longer, so the size differs and nothing moves.
        assertEquals("changed", trash(st("bravo!")))
        assertEquals("", trash(st("bravo")))
        // The trashed copy keeps its path a/b.txt under the day folder.
        assertEquals("bravo", File(phone, ".amber-trash/$today/a/b.txt").readText())
        assertEquals("missing", trash(st("bravo")))
    }

    @Test
    fun fsPullBringsTheFileAndTrashesTheOldVersion() {
        val (page, q) = paired()
        put(pc.dir, "a.txt", "new text")
        put(phone, "a.txt", "old")
        val pull = { e: JSONObject -> page.ok("fsPull", with(q, "rp" to "a.txt", "lp" to "a.txt", "from" to st("new text"), "expect" to e)) }
        // The local file's expected time is one second early, so the pull is refused with why
        // changed.
        assertEquals("changed", pull(st("old", M - 1000)).getString("why"))
        val r = pull(st("old"))
        // On success, remote echoes the computer file's size and time, matching from.
        assertEquals(st("new text").toString(), r.getJSONObject("remote").toString())
        assertEquals("new text", File(phone, "a.txt").readText())
        // The replaced local version is kept in today's trash.
        assertEquals("old", File(phone, ".amber-trash/$today/a.txt").readText())
    }

    @Test
    fun fsPushSendsTheFileOverTheExpectedVersion() {
        val (page, q) = paired()
        put(phone, "a.txt", "mine")
        val push = { page.ok("fsPush", with(q, "lp" to "a.txt", "rp" to "b/a.txt", "from" to st("mine"))) }
        // The first push creates b/a.txt, folder included, and gives it M, the local file's
        // modification time.
        assertEquals(st("mine").toString(), push().getJSONObject("remote").toString())
        assertEquals(M, File(pc.dir, "b/a.txt").apply { assertEquals("mine", readText()) }.lastModified())
        // A repeat reports changed, since b/a.txt now exists and the call gave no expected
        // version.
        assertEquals("changed", push().getString("why"))
    }

    @Test
    fun fsCleanTrashRemovesDayFoldersOlderThanTheLimit() {
        val (page, root) = picked()
        // 31 days back is past the 30-day limit; today's folder and keep, a name that is not a
        // date, both stay.
        val old = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() - 31 * 86400000L))
        for (d in listOf(old, today, "keep")) put(phone, ".amber-trash/$d/a.txt", "x")
        page.ok("fsCleanTrash", o("root" to root, "days" to 30))
        assertEquals(setOf(today, "keep"), File(phone, ".amber-trash").list()!!.toSet())
    }

    @Test
    fun checkPathAndIgnored() {
        assertEquals("a/b.mp3", FileSync.checkPath("a/b.mp3"))
        // Rejected: empty, a leading slash, an empty segment, . or .. segments, and backslashes.
        for (p in listOf("", "/a", "a//b", "a/../b", "./a", "a\\b"))
            assertThrows(p, IllegalArgumentException::class.java) { FileSync.checkPath(p) }
        assertFalse(FileSync.ignored("Music/a b.mp3"))
        // Matching ignores case (Desktop.ini, thumbs.db, a.TMP), a dot-named folder hides what
        // lies under it, and a//b is ignored too.
        for (p in listOf(".a", "x/.b/c.mp3", "x/Desktop.ini", "thumbs.db", "x/.a.mp3.amber-part", "a.TMP", "a//b"))
            assertTrue(p, FileSync.ignored(p))
    }

    private fun folder(): SafFolder {
        // Registers the documents provider before building the SafFolder on the picked tree.
        ExternalStorageDocuments.register()
        return SafFolder(RuntimeEnvironment.getApplication(), tree)
    }

    @Test
    fun expectedVersionMatchesSizeAndMtimeWithinASecond() {
        val root = folder()
        val ctx = RuntimeEnvironment.getApplication()
        for (p in listOf("a", "b", "c")) put(phone, p, "data")
        // A null expectation means the file must be absent, so an existing file reports changed.
        assertEquals("changed", FileSync.trashLocal(ctx, root, "a", null))
        // Size 5 against the 4-byte file is changed whatever the time.
        assertEquals("changed", FileSync.trashLocal(ctx, root, "a", FileSync.Stat(5, M)))
        assertEquals("changed", FileSync.trashLocal(ctx, root, "a", FileSync.Stat(4, M + 1000)))
        // Size 4 matches data, and M+999 and M-999 both pass while M+1000 failed above, so the
        // time tolerance is under 1000 ms either way.
        assertEquals("", FileSync.trashLocal(ctx, root, "b", FileSync.Stat(4, M + 999)))
        assertEquals("", FileSync.trashLocal(ctx, root, "c", FileSync.Stat(4, M - 999)))
    }

    @Test
    fun trashNameCollisionsKeepBothVersions() {
        val root = folder()
        for (text in listOf("one", "two")) {
            put(phone, "d/x.txt", text)
            // The second move finds x.txt already in today's trash and stores the newer file under
            // another name, so both versions are kept.
            FileSync.moveToTrash(RuntimeEnvironment.getApplication(), root, "d/x.txt")
        }
        val kept = File(phone, ".amber-trash/$today/d").listFiles()!!.associate { it.name to it.readText() }
        assertEquals("one", kept["x.txt"])
        // The second version's name is digits, a dash, then the original name.
        assertEquals(listOf("two"), kept.filterKeys { Regex("""\d+-x\.txt""").matches(it) }.values.toList())
        assertFalse(File(phone, "d/x.txt").exists())
    }

    companion object {
        /**
         * A fixed modification time in whole seconds, used for written files and expected
         * versions.
         */
        const val M = 1_700_000_000_000L
    }
}
