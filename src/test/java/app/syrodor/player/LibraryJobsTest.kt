package app.syrodor.player

import app.syrodor.player.db.Database
import app.syrodor.player.host.LibraryFiles
import app.syrodor.player.host.Page
import app.syrodor.player.library.AudioFormat
import app.syrodor.player.library.AudioKind
import app.syrodor.player.library.Id3Reader
import app.syrodor.player.library.KeyAliases
import app.syrodor.player.library.TrackKey
import android.util.Base64
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The library jobs through the page, on the files LibraryFiles makes in the MediaStore stand-in's folder. */
@RunWith(RobolectricTestRunner::class)
class LibraryJobsTest {
    private lateinit var page: Page
    private lateinit var dir: File

    @Before
    fun setUp() {
        page = Page()
        dir = LibraryFiles.make(page.media.root)
        // The database outlives each test's application.
        Database.execute("DELETE FROM tracks", emptyList())
        Database.execute("DELETE FROM key_aliases", emptyList())
    }

    private fun scan() = page.ok("scan", JSONObject().put("minDurationMs", 0))
    private fun rows(sql: String) = page.ok("query", JSONObject().put("sql", sql)).getJSONArray("values").toString()
    private fun items(vararg o: JSONObject) = JSONObject().put("items", JSONArray(o.toList()))

    /** The item the page sends for a scanned file: key, uri, path. */
    private fun track(name: String): JSONObject {
        val r = page.ok("query", JSONObject().put("sql", "SELECT key, uri, path FROM tracks WHERE file_name = ?")
            .put("params", JSONArray().put(name))).getJSONArray("values").getJSONArray(0)
        return JSONObject().put("key", r[0]).put("uri", r[1]).put("path", r[2])
    }

    @Test
    fun scanIndexesTagsAndCoversThenCountsUnchangedAndMissing() {
        page.listen("scanProgress")
        val first = scan()
        assertEquals(listOf(3, 3, 0), listOf(first.getInt("total"), first.getInt("added"), first.getInt("unchanged")))
        assertEquals("damaged.mp3", first.getJSONArray("damaged").getJSONObject(0).getString("name"))
        assertEquals(listOf("list", "tags", "finish"), page.events.map { it.second.getString("phase") })
        assertEquals("""[["Song","Artist","Album","Rock",2020,3,44100,128000,"#203060","#20C060",1,20]]""",
            rows("SELECT title, artist, album, genre, year, track_no, sample_rate, bitrate, color1, color2, has_lyrics," +
                " length(key) FROM tracks WHERE file_name = 'song.mp3' AND art IS NOT NULL"))
        assertEquals("""[["Tagged","Band","Record",2019,5,5000],[null,null,null,null,null,1000]]""",
            rows("SELECT title, artist, album, year, track_no, duration_ms FROM tracks WHERE file_name <> 'song.mp3' ORDER BY file_name DESC"))
        assertEquals(3, scan().getInt("unchanged"))
        File(dir, "plain.wav").delete()
        assertEquals(1, scan().getInt("missing"))
    }

    @Test
    fun lyricsComeFromTheTagElseFromTheLrcBesideTheFile() {
        scan()
        assertEquals("First line\nSecond line", page.ok("lyrics", track("song.mp3")).getString("text"))
        assertEquals("[00:01.00]Beside the file\n", page.ok("lyrics", track("plain.wav")).getString("text"))
    }

    @Test
    fun writeTagsChangesFilesRowsAndBackupsThenRestoreTagsPutsTheCopyBack() {
        scan()
        val song = track("song.mp3")
        val m4a = track("tagged.m4a")
        val before = File(dir, "song.mp3").readBytes()
        val written = page.ok("writeTags", items(JSONObject(song.toString()).put("title", "New").put("year", 2021),
            JSONObject(m4a.toString()).put("artist", "New band")))
        assertEquals(2, written.getInt("written"))
        val after = File(dir, "song.mp3").readBytes()
        val tag = Id3Reader.parseV2(after)!!
        assertEquals(listOf("New", "Artist", 2021, "First line\nSecond line"), listOf(tag.title, tag.artist, tag.year, tag.lyrics))
        assertArrayEquals(before.copyOfRange(Id3Reader.tagSize(before), before.size), after.copyOfRange(Id3Reader.tagSize(after), after.size))
        assertEquals("""[["New",2021]]""", rows("SELECT title, year FROM tracks WHERE file_name = 'song.mp3'"))
        val keys = page.ok("tagBackups").getJSONArray("keys")
        assertEquals(setOf(song["key"], m4a["key"]), (0 until keys.length()).map { keys[it] }.toSet())
        // MediaStore reads the M4A's new artist from the file itself.
        scan()
        assertEquals("""[["Tagged","New band"]]""", rows("SELECT title, artist FROM tracks WHERE file_name = 'tagged.m4a'"))

        assertEquals(1, page.ok("restoreTags", items(song)).getInt("written"))
        assertArrayEquals(before, File(dir, "song.mp3").readBytes())
        assertEquals("[\"${m4a.getString("key")}\"]", page.ok("tagBackups").getJSONArray("keys").toString())
    }

    @Test
    fun repairFilesTurnsTheDamagedFileIntoAPlainMp4AndRecordsTheNewKey() {
        val damaged = scan().getJSONArray("damaged").getJSONObject(0)
        val before = File(dir, "damaged.mp3").readBytes()
        val tag = Id3Reader.tagSize(before)
        assertEquals(TrackKey.sha(before.size - tag.toLong(), before.copyOfRange(tag, tag + 65536), 65536), damaged["key"])
        assertEquals(1, page.ok("repairFiles", items(damaged)).getInt("written"))
        val bytes = File(dir, "damaged.mp3").readBytes()
        assertEquals(AudioKind.MP4, AudioFormat.sniff(bytes))
        val key = TrackKey.mp4(bytes)
        assertEquals("""[["${damaged.getString("key")}","$key"]]""", rows("SELECT old, new FROM key_aliases"))
        // The ID3 title went into the MP4's tags.
        assertEquals(0, scan().getJSONArray("damaged").length())
        assertEquals("""[["$key","Damaged"]]""", rows("SELECT key, title FROM tracks WHERE file_name = 'damaged.mp3'"))
    }

    @Test
    fun probeFormatsNamesEachFilesKind() {
        val damaged = scan().getJSONArray("damaged").getJSONObject(0).getString("uri")
        val uris = JSONArray(listOf(track("song.mp3")["uri"], damaged, track("plain.wav")["uri"], track("tagged.m4a")["uri"]))
        assertEquals("""["mpeg","id3+mp4","wav","mp4"]""", page.ok("probeFormats", JSONObject().put("uris", uris)).getJSONArray("kinds").toString())
    }

    @Test
    fun saveCoverGivesTheHashAndColours() {
        val png = LibraryFiles.cover()
        val saved = page.ok("saveCover", JSONObject().put("data", Base64.encodeToString(png, Base64.NO_WRAP)))
        val hash = MessageDigest.getInstance("SHA-1").digest(png).joinToString("") { "%02x".format(it) }.take(16)
        assertEquals(listOf(hash, "#203060", "#20C060"), listOf(saved["art"], saved["color1"], saved["color2"]))
    }

    @Test
    fun deleteFilesIsCancelledOrDeletesAndMarksRowsMissing() {
        scan()
        val m4a = track("tagged.m4a")
        page.confirm.allow = false
        assertEquals("CANCELLED", page.call("deleteFiles", items(m4a)).getJSONObject("error").getString("code"))
        assertTrue(File(dir, "tagged.m4a").exists())
        // The allowed request deletes its own two files, not the cancelled request's one.
        page.confirm.allow = true
        assertEquals(2, page.ok("deleteFiles", items(m4a, track("plain.wav"))).getInt("deleted"))
        assertFalse(File(dir, "tagged.m4a").exists() || File(dir, "plain.wav").exists())
        assertEquals("""[["plain.wav"],["tagged.m4a"]]""", rows("SELECT file_name FROM tracks WHERE missing_since IS NOT NULL ORDER BY file_name"))
    }

    @Test
    fun keyAliasesFixupRepointsReferencesAndDropsTracksUnderOldKeys() {
        for (k in listOf("a", "b", "B")) Database.execute("INSERT INTO tracks (key) VALUES (?)", listOf(k))
        Database.execute("INSERT OR REPLACE INTO track_user (key) VALUES ('a')", emptyList())
        Database.execute("INSERT INTO play_events (track_key) VALUES ('b')", emptyList())
        KeyAliases.add("a", "A")
        KeyAliases.add("b", "B")
        KeyAliases.fixup()
        assertEquals("""[["A"],["B"]]""", rows("SELECT key FROM tracks ORDER BY key"))
        assertEquals("""[["A"]]""", rows("SELECT key FROM track_user WHERE key IN ('a', 'A')"))
        assertEquals("""[["B",1]]""", rows("SELECT track_key, count(*) FROM play_events WHERE track_key IN ('b', 'B')"))
    }
}
