/*
 * Drives PlayerHub through the page bridge as the web page does. Each test loads a queue of
 * generated 6-second WAV items with setQueue, moves simulated time on with run or fastForward, and
 * checks getState, emitted events, database rows or the engine's decks. call builds a JSON object
 * from pairs and passes it to page.ok. open clears the hub's listeners and makes a fresh Page.
 * settle releases the media controls, pauses and drains the main looper. Tests that change repeat,
 * loop, speed, output or audio settings put them back themselves.
 */
package app.syrodor.player

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Looper
import android.util.Base64
import app.syrodor.player.host.AudioFiles
import app.syrodor.player.host.AudioOutputs
import app.syrodor.player.host.Launcher
import app.syrodor.player.host.MediaControls
import app.syrodor.player.host.Page
import app.syrodor.player.host.decks
import app.syrodor.player.host.fastForward
import app.syrodor.player.playback.PlayerHub
import app.syrodor.player.playback.QItem
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

/**
 * The player jobs and analysis through the page, on WAV files, with the start's stand-ins.
 * PlayerHub outlives each test in the sandbox: its old listeners are dropped, and each test ends paused.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerJobsTest {
    /**
     * Recreated for every test by open.
     */
    private lateinit var page: Page

    /** The context PlayerHub was set up with (the sandbox's first Application): its system services. */
    private val hubContext get() = PlayerHub::class.java.getDeclaredField("app").run { isAccessible = true; get(PlayerHub) } as Context

    /**
     * Listeners left from earlier tests' pages are dropped before the new Page is made.
     */
    @Before fun open() { PlayerHub.listeners.clear(); page = Page() }
    @After fun settle() {
        // The order matters: release the media controls, pause through the bridge, then run 400 ms
        // so the pause takes effect.
        MediaControls.release(); call("control", "action" to "pause"); run(400)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // nothing posted is left for the looper reset
    }

    /**
     * A null value becomes JSONObject.NULL, because JSONObject.put with null removes the key
     * instead of storing it.
     */
    private fun o(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { put(it.first, it.second ?: JSONObject.NULL) } }
    private fun call(method: String, vararg kv: Pair<String, Any?>) = page.ok(method, o(*kv))
    private fun run(ms: Long) = MediaControls.run(page, ms)
    private fun state() = call("getState")
    private fun keys(s: JSONObject) = s.getJSONArray("queue").let { q -> (0 until q.length()).map { q.getJSONObject(it).getString("key") } }
    private fun events(name: String) = page.events.filter { it.first == name }.map { it.second }
    /**
     * Runs playback 50 ms at a time until cond holds. The 15 s limit is measured in wall-clock
     * time, and what is the failure message.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) { assertTrue(what, System.currentTimeMillis() < end); run(50) }
    }

    /**
     * key doubles as qid, and the title is the key in upper case (the widget test expects "A").
     * durationMs 6000 matches the 6.0 s WAV. Extra pairs are put last, so they add fields or
     * replace these.
     */
    private fun item(key: String, vararg kv: Pair<String, Any?>) = o("key" to key, "qid" to key, "title" to key.uppercase(),
        "artist" to "Artist $key", "durationMs" to 6000,
        "uri" to AudioFiles.makeWav(page.activity, "$key.wav", 6.0, 440.0, 500).toString(), *kv)

    /**
     * Returns the queue revision; by default the queue plays from index 0.
     */
    private fun load(vararg keys: String, index: Int = 0, play: Boolean = true, items: List<JSONObject> = keys.map { item(it) }) =
        call("setQueue", "items" to JSONArray(items), "index" to index, "play" to play).getInt("rev")

    @Test fun setQueueAndState() {
        page.listen("state")
        load("a", "b", index = 1)
        run(1500)
        val s = state()
        assertEquals(listOf("a", "b"), keys(s))
        assertEquals(1, s.getInt("index")); assertTrue(s.getBoolean("playing")); assertEquals(6000, s.getLong("durationMs"))
        // 1500 ms of run at index 1 allows a position from 300 to 1600 ms, which covers the
        // startup delay.
        assertTrue(s.getLong("positionMs") in 300..1600)
        assertTrue(events("state").any { it.getInt("index") == 1 && it.getBoolean("playing") })
    }

    @Test fun editQueue() {
        val rev = load("a", "b", "c", play = false)
        // Trace from [a,b,c] with a current: insert d at 1 gives [a,d,b,c]; move 3 to 0 gives
        // [c,a,d,b]; remove 2 gives [c,a,b]; replaceUpcoming after a gives [c,a,e], with a now at
        // index 1.
        val edits = JSONArray().put(o("op" to "insert", "at" to 1, "items" to JSONArray().put(item("d"))))
            .put(o("op" to "move", "from" to 3, "to" to 0)).put(o("op" to "remove", "index" to 2))
            .put(o("op" to "replaceUpcoming", "items" to JSONArray().put(item("e"))))
        // One batch of edits raises rev by exactly one.
        assertEquals(rev + 1, call("editQueue", "edits" to edits).getInt("rev"))
        val s = state()
        assertEquals(listOf("c", "a", "e"), keys(s)); assertEquals(1, s.getInt("index"))
    }

    @Test fun skipTo() {
        load("a", "b", "c", play = false)
        call("skipTo", "index" to 2); run(800)
        val s = state()
        assertEquals(2, s.getInt("index")); assertTrue(s.getBoolean("playing"))
    }

    @Test fun control() {
        load("a", "b", "c"); run(800)
        fun act(a: String): JSONObject { call("control", "action" to a); run(500); return state() }
        assertFalse(act("pause").getBoolean("playing"))
        assertTrue(act("toggle").getBoolean("playing"))
        assertEquals(1, act("next").getInt("index"))
        // prev about 500 ms into b goes back to index 0.
        assertEquals(0, act("prev").getInt("index"))
        // A transient focus loss (a call) longer than 30 s pauses, keeps the focus, and plays on at its end.
        val am = hubContext.getSystemService(AudioManager::class.java)
        // A new request is abandoned here so it becomes the shadow's last abandoned request;
        // assertSame then proves the player abandoned nothing of its own during the long loss.
        val mark = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).build().also { am.abandonAudioFocusRequest(it) }
        // The listener of the player's last focus request.
        val focus = shadowOf(am).lastAudioFocusRequest.listener
        // 40 s is longer than the 30 s limit.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); fastForward(40_000)
        assertFalse(state().getBoolean("playing")); assertSame(mark, shadowOf(am).lastAbandonedAudioFocusRequest)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN); run(300)
        assertTrue(state().getBoolean("playing"))
        // stop pauses and puts the position back to 0.
        act("stop").let { assertFalse(it.getBoolean("playing")); assertEquals(0, it.getLong("positionMs")) }
    }

    @Test fun seekTo() {
        load("a"); run(500)
        call("seekTo", "positionMs" to 4000); run(300)
        // Allows 4000 to 4700 ms after 300 ms of run.
        assertTrue(state().getLong("positionMs") in 4000..4700)
    }

    @Test fun setRepeatOne() {
        load("a", "b"); run(300)
        // From 5000 ms in a 6000 ms item, 1800 ms of run passes the end; with repeat one, playback
        // wraps to the start of index 0.
        call("setRepeat", "mode" to "one"); call("seekTo", "positionMs" to 5000); run(1800)
        val s = state()
        assertEquals("one", s.getString("repeat")); assertEquals(0, s.getInt("index")); assertTrue(s.getLong("positionMs") < 1500)
        call("setRepeat", "mode" to "off")
    }

    @Test fun sleepTimer() {
        load("a", "b"); run(300)
        // The end-of-track timer stops at the end of a, without moving on to b.
        call("setSleepTimer", "endOfTrack" to true); call("seekTo", "positionMs" to 5000); run(1800)
        state().let { assertFalse(it.getBoolean("playing")); assertEquals(0, it.getInt("index")) }
        // Repeat one keeps a playing, so only the one-minute timer can stop it.
        call("setRepeat", "mode" to "one"); call("setSleepTimer", "minutes" to 1); call("control", "action" to "play"); run(300)
        // sleepAt must be about 60 s from now, within 2 s.
        assertEquals(System.currentTimeMillis() + 60_000.0, state().getLong("sleepAt").toDouble(), 2000.0)
        // 76 s on, the player is stopped and sleepAt is back to 0.
        fastForward(76_000); run(300)
        state().let { assertFalse(it.getBoolean("playing")); assertEquals(0, it.getLong("sleepAt")) }
        // Cancelled during the fade: the player keeps playing at full volume after the fade would have ended.
        call("control", "action" to "play"); run(300)
        // The volume of the engine's active player.
        val volume = { PlayerHub.engine!!.active.volume }
        val full = volume()
        // 64 s into a one-minute timer, the player is still playing but quieter.
        call("setSleepTimer", "minutes" to 1); fastForward(64_000)
        assertTrue(volume() < full)
        // minutes 0 cancels the timer; 20 s later the volume must be back to full.
        call("setSleepTimer", "minutes" to 0); fastForward(20_000); run(300)
        assertTrue(state().getBoolean("playing")); assertEquals(full, volume())
        call("setRepeat", "mode" to "off")
    }

    @Test fun abLoop() {
        load("a"); run(300)
        call("setAbLoop", "startMs" to 1000, "endMs" to 2000); call("seekTo", "positionMs" to 1000)
        // Every 500 ms the position stays between A and B, with 50 ms and 150 ms of margin.
        repeat(5) { run(500); assertTrue(state().getLong("positionMs") in 950..2150) }
        // With no bounds, the A-B loop is cleared.
        call("setAbLoop")
    }

    @Test fun playbackParams() {
        load("a"); run(300)
        call("setPlaybackParams", "speed" to 1.5, "pitch" to 1.2); run(600)
        val s = state()
        assertEquals(1.5, s.getDouble("speed"), 1e-6); assertEquals(1.2, s.getDouble("pitch"), 1e-6)
        run(1000)
        // At speed 1.5, 1000 ms of run should move about 1500 ms through the media, within 400 ms.
        assertEquals(1500.0, (state().getLong("positionMs") - s.getLong("positionMs")).toDouble(), 400.0)
        call("setPlaybackParams", "speed" to 1, "pitch" to 1)
    }

    @Test fun effectsReachTheSamples() {
        load("a"); run(300)
        call("setEffects", "effects" to o("balance" to -1))
        assertEquals(-1.0, state().getJSONObject("effects").getDouble("balance"), 0.0)
        // Starts recording output levels before the seek, so the measured samples come after the
        // balance change.
        AudioOutputs.record(); call("seekTo", "positionMs" to 1000); run(500)
        val heard = AudioOutputs.levels().getJSONObject(0)
        call("setEffects", "effects" to o("balance" to 0))
        // Balance -1 leaves the left channel near 0.35 and the right channel exactly silent.
        assertEquals(0.35, heard.getDouble("left"), 0.02); assertEquals(0.0, heard.getDouble("right"), 0.0)
    }

    @Test fun outputs() {
        page.listen("outputs")
        load("a"); run(300)
        AudioOutputs.plug(hubContext, "wired"); run(300)
        // plug returns the new device's id, which setOutput then takes.
        val id = AudioOutputs.plug(hubContext, "bluetooth"); run(300)
        assertTrue(events("outputs").any { it.getJSONArray("devices").toString().contains("\"bluetooth\"") })
        call("setOutput", "deviceId" to id)
        // The last outputs event carries the chosen id as preferred, and the state names the
        // output "bt:robolectric".
        assertEquals(id, events("outputs").last().getInt("preferred"))
        assertEquals("bt:robolectric", state().getString("output"))
        // The chosen output unplugged: routing goes back to the system's choice.
        val told = events("outputs").size
        AudioOutputs.unplug(hubContext, id); run(300)
        assertTrue(events("outputs").size > told && events("outputs").last().isNull("preferred"))
        // With bluetooth gone, the current output is the wired device that is still plugged in.
        assertEquals("wired", call("getOutputs").getString("current"))
        // A microphone plugged in while paused is no headphones: autoResume leaves the player paused.
        call("setAudioSettings", "autoResume" to true); call("control", "action" to "pause"); run(300)
        shadowOf(hubContext.getSystemService(AudioManager::class.java))
            .addInputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build(), true)
        // 1500 ms gives any auto-resume time to happen; autoResume is reset before the assertion
        // so a failure does not leave it on.
        run(1500); call("setAudioSettings", "autoResume" to false)
        assertFalse(state().getBoolean("playing"))
    }

    @Test fun audioSettingsCrossfadeNormalizationEq() {
        // Different albums, so the crossfade is not replaced by an album-run gapless transition.
        val a = item("a", "album" to "X"); val b = item("b", "album" to "Y")
        // Adds tracks rows with the items' URIs, so the analysis can produce loudness for a and b.
        for (i in listOf(a, b)) call("execute", "sql" to "INSERT OR REPLACE INTO tracks (key, uri) VALUES (?, ?)",
            "params" to JSONArray().put(i.getString("key")).put(i.getString("uri")))
        load(items = listOf(a, b), play = false)
        // Waits until both items have a lufs value, which track normalization needs.
        until("analysed") { call("query", "sql" to "SELECT lufs FROM analysis WHERE key IN ('a', 'b')").getJSONArray("values").length() == 2 }
        val lufs = call("query", "sql" to "SELECT lufs FROM analysis WHERE key = 'a'").getJSONArray("values").getJSONArray(0).getDouble(0)
        // Crossfade of 2000 ms, track normalization to -14 LUFS, and a single EQ band at +3 dB.
        call("setAudioSettings", "crossfade" to o("mode" to "crossfade", "durationMs" to 2000),
            "normalization" to o("mode" to "track", "targetLufs" to -14), "eq" to o("enabled" to true, "bands" to JSONArray().put(3)))
        call("control", "action" to "play"); run(500)
        // Deck snapshot taken 500 ms into a.
        val d = decks()
        // 3000 + 1500 = 4500 ms is inside the last 2000 ms of the 6000 ms item, so both decks
        // should be playing.
        call("seekTo", "positionMs" to 3000); run(1500)
        val mid = decks().getJSONArray("decks")
        // 2000 ms more finishes the crossfade.
        run(2000)
        val s = state(); val end = decks().getJSONArray("decks")
        // Settings are reset before the assertions, so a failure does not carry them into later
        // tests.
        call("setAudioSettings", "crossfade" to o("mode" to "off"), "normalization" to o("mode" to "off"), "eq" to o("enabled" to false))
        // -14 LUFS target less the measured loudness, less the 6 dB the DSP input raises.
        assertEquals(Math.pow(10.0, (-14 - lufs - 6) / 20), d.getJSONArray("decks").getJSONObject(0).getDouble("volume"), 0.01)
        assertEquals(6.0, d.getJSONObject("dynamics").getDouble("inputGainDb"), 1e-6)
        assertEquals(3.0, d.getJSONObject("dynamics").getJSONArray("eqDb").getDouble(0), 1e-6)
        assertTrue((0..1).all { mid.getJSONObject(it).getBoolean("playing") })
        assertEquals(1, s.getInt("index"))
        // The active deck plays item 1 and the other deck has stopped.
        val now = (0..1).first { end.getJSONObject(it).getBoolean("active") }
        assertTrue(end.getJSONObject(now).getBoolean("playing")); assertFalse(end.getJSONObject(1 - now).getBoolean("playing"))
        assertEquals(1, end.getJSONObject(now).getInt("index"))
    }

    @Test fun favoriteStateReachesTheSessionButton() {
        load("a"); run(800)
        // The label of the session's first button.
        fun heart() = MediaControls.send(page, "look").getJSONArray("buttons").getString(0)
        assertEquals("Add to Favorites", heart())
        call("setFavoriteState", "key" to "a", "value" to true)
        assertEquals("Remove from Favorites", heart())
    }

    @Test fun playLogging() {
        page.listen("playLogged")
        // minTrackMs 1000 and minFraction 0.3; minListenMs is far above these 6 s items, so the
        // fraction decides.
        call("configure", "counting" to o("minTrackMs" to 1000, "minFraction" to 0.3, "minListenMs" to 240_000))
        // About 2200 ms of a's 6000 ms is 0.37 of the track, so a is counted; b gets about 500 ms,
        // or 0.08, so it is not.
        load("a", "b", "c"); run(2200)
        call("control", "action" to "next"); run(500)
        call("control", "action" to "next"); run(300)
        val logged = events("playLogged").takeLast(2)
        assertEquals(listOf("a" to true, "b" to false), logged.map { it.getString("key") to it.getBoolean("counted") })
        assertEquals(listOf("completed", "skipped"), logged.map { it.getString("endReason") })
        val row = call("query", "sql" to "SELECT track_key, end_reason, counted, listened_ms FROM play_events WHERE id = ?",
            "params" to JSONArray().put(logged[0].getLong("id"))).getJSONArray("values").getJSONArray(0)
        assertEquals("[\"a\",\"completed\",1]", JSONArray().put(row[0]).put(row[1]).put(row[2]).toString())
        // listened_ms must be at least 1800 of the roughly 2200 ms played.
        assertTrue(row.getLong(3) >= 1800)
    }

    @Test fun queueLowOnRadio() {
        page.listen("queueLow")
        // Three radio items, paused at index 0, leave 2 upcoming.
        load(items = listOf("a", "b", "c").map { item(it, "source" to o("type" to "radio", "id" to "r")) }, play = false)
        run(200)
        assertEquals(2, events("queueLow").last().getInt("left"))
    }

    @Test fun analyze() {
        page.listen("analysisProgress")
        val uri = AudioFiles.makeWav(page.activity, "t.wav", 4.0, 440.0, 500).toString()
        call("execute", "sql" to "INSERT OR REPLACE INTO tracks (key, uri) VALUES (?, ?)", "params" to JSONArray().put("t").put(uri))
        call("execute", "sql" to "INSERT OR REPLACE INTO tracks (key, uri) VALUES ('u', ?)", "params" to JSONArray().put(uri))
        // t is queued with priority now and u with the default priority; the wait below is for u's
        // progress.
        call("analyze", "keys" to JSONArray().put("t"), "priority" to "now")
        call("analyze", "keys" to JSONArray().put("u"))
        until("analysisProgress") { events("analysisProgress").any { it.getString("key") == "u" } }
        val last = events("analysisProgress").last()
        // The last progress event has done equal to total.
        assertEquals(last.getInt("total"), last.getInt("done"))
        val r = call("query", "sql" to "SELECT lufs, intro_silence_ms, outro_silence_ms, waveform FROM analysis WHERE key = 't'")
            .getJSONArray("values").getJSONArray(0)
        // Expects about -7 LUFS within 1 dB, 500 ms of intro and outro silence within 20 ms, and a
        // base64 waveform that decodes to 1000 bytes.
        assertEquals(-7.0, r.getDouble(0), 1.0)
        assertEquals(500.0, r.getDouble(1), 20.0); assertEquals(500.0, r.getDouble(2), 20.0)
        assertEquals(1000, Base64.decode(r.getString(3), Base64.DEFAULT).size)
    }

    @Test fun savedQueueRestoresAndItemsKeepTheirJson() {
        val items = listOf(item("a", "trimStartMs" to 100, "source" to o("type" to "album", "id" to "x")), item("b"))
        call("setQueue", "items" to JSONArray(items), "index" to 1, "positionMs" to 2000, "play" to false)
        call("setRepeat", "mode" to "all"); run(600)
        val q = PlayerHub.queue()
        // Each item's JSON comes back as the same string that was sent, including trimStartMs and
        // source.
        assertEquals(items.map { it.toString() }, q.map { it.json.toString() })
        assertEquals(100L, q[0].trimStartMs); assertEquals("album", q[0].sourceType)
        q[0].rekey("a2")
        assertEquals(listOf("a2", "a2"), PlayerHub.engine!!.decks.map { QItem.fromMediaItem(it.getMediaItemAt(0)).key })
        // The saved state keeps index 1, position 2000 and repeat all from the setQueue and
        // setRepeat calls.
        val saved = PlayerHub.loadSaved()!!
        assertEquals(listOf("a", "b"), saved.items.map { it.key }); assertEquals(1, saved.index)
        assertEquals(2000L, saved.positionMs); assertEquals("all", saved.repeat)
        call("setRepeat", "mode" to "off")
    }

    @Test fun preview() {
        page.listen("previewEnded")
        val a = item("a").getString("uri"); val b = item("b").getString("uri")
        // An 800 ms snippet is over within 1500 ms of run, so exactly one previewEnded is
        // expected.
        call("previewSnippet", "uri" to a, "fromMs" to 1000, "durationMs" to 800); run(1500)
        assertEquals(1, events("previewEnded").size)
        // Lead, crossfade and tail come to 1600 ms, which fits in the 2500 ms run and gives a
        // second previewEnded.
        call("previewJunction", "aUri" to a, "atMs" to 2000, "bUri" to b, "type" to "crossfade", "durationMs" to 600,
            "leadMs" to 500, "tailMs" to 500); run(2500)
        assertEquals(2, events("previewEnded").size)
        // previewStop 300 ms into a 2 s snippet sends no previewEnded, so the count stays at 2.
        call("previewSnippet", "uri" to b, "durationMs" to 2000); run(300); call("previewStop"); run(2500)
        assertEquals(2, events("previewEnded").size)
    }

    @Test fun playbackServiceAndControllers() {
        page.listen("notificationAction")
        load("a", "b", "c"); run(800)
        assertNotNull(PlayerHub.session)
        // Each session command returns the player state after it.
        assertFalse(MediaControls.send(page, "pause").getBoolean("playing"))
        assertTrue(MediaControls.send(page, "play").getBoolean("playing"))
        assertEquals(1, MediaControls.send(page, "next").getInt("index"))
        // favorite acts on b, now current: it emits notificationAction with value true and sets
        // favorite_at in track_user.
        MediaControls.send(page, "favorite"); run(200)
        assertEquals("{\"action\":\"favorite\",\"key\":\"b\",\"value\":true}", events("notificationAction").last().toString())
        val fav = call("query", "sql" to "SELECT key, favorite_at > 0 FROM track_user WHERE key = 'b'").getJSONArray("values")
        assertEquals("[[\"b\",1]]", fav.toString())
        // Resumption: a play on an emptied player gets the saved queue back.
        load("a", "b", "c", play = false); run(600)
        // Removing index 0 three times empties the queue.
        call("editQueue", "edits" to JSONArray((0..2).map { o("op" to "remove", "index" to 0) }))
        // play on the empty player brings back the 3 saved items.
        assertEquals(3, MediaControls.send(page, "play").getInt("items"))
        assertEquals(listOf("a", "b", "c"), keys(state()))
    }

    @Test fun widget() {
        Launcher.place(hubContext)
        load("a", "b"); run(800)
        // The widget shows the current item's title and artist.
        assertEquals("{\"title\":\"A\",\"artist\":\"Artist a\"}", Launcher.shown(hubContext).toString())
        Launcher.tap(hubContext, "next"); run(800)
        assertEquals("B", Launcher.shown(hubContext).getString("title"))
        Launcher.tap(hubContext, "prev"); run(800)
        assertEquals("A", Launcher.shown(hubContext).getString("title"))
        // play toggles: the first tap pauses the playing queue, and the second tap resumes it.
        Launcher.tap(hubContext, "play"); run(500)
        assertFalse(state().getBoolean("playing"))
        Launcher.tap(hubContext, "play"); run(800)
        assertTrue(state().getBoolean("playing"))
    }
}
